package com.pelnerix.push.utils;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class IntentMessageBus {

    private static final IntentMessageBus instance = new IntentMessageBus();
    private final MutableLiveData<Intent> messageLiveData = new MutableLiveData<>();

    public static IntentMessageBus getInstance() {
        return instance;
    }

    // 发送消息的方法
    public void sendMessage(Intent message) {
        messageLiveData.postValue(message);
    }

    public LiveData<Intent> getMessages() {
        return messageLiveData;
    }

}
