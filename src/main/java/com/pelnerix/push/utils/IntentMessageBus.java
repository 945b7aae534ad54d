package com.pelnerix.push.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class IntentMessageBus {

    private static final IntentMessageBus instance = new IntentMessageBus();
    private final MutableLiveData<Intent> messageLiveData = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static IntentMessageBus getInstance() {
        return instance;
    }

    // 发送消息的方法
    public void sendMessage(Intent message) {
        // Each message is set on the main thread in turn; postValue would keep only the last.
        mainHandler.post(() -> messageLiveData.setValue(message));
    }

    public LiveData<Intent> getMessages() {
        return messageLiveData;
    }

}
