// Maven puts no AAR on a class path: this unpacks each AAR dependency, hands its classes to the
// build as a jar, and packages its res with src/main/res through aapt into target/resources.ap_,
// which Robolectric reads (test_config.properties). It also makes the push stand-in's TLS key.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def out = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
  def jar = new File(out, 'all-classes.jar')
  def res = new File(out, 'res')
  if (!jar.exists()) {
    ant.unzip(src: a.file, dest: out)
    ant.jar(destfile: jar, duplicate: 'preserve') {
      zipgroupfileset(dir: out, includes: 'classes.jar,libs/*.jar')
    }
    // aapt v1 knows neither <id name=.../> in values nor the API 31 attribute android:lStar.
    if (res.exists()) res.eachFileRecurse { f ->
      if (!f.name.endsWith('.xml')) return
      def text = f.text
      def fixed = text.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/(?m)^.*android:lStar.*\n/, '')
      if (fixed != text) f.text = fixed
    }
  }
  a.file = jar
  a.artifactHandler = jarHandler
  def manifest = new File(out, 'AndroidManifest.xml')
  if (manifest.exists()) packages << new groovy.xml.XmlSlurper().parse(manifest).@package.text()
  if (res.list()?.length) resDirs << res
}

def apk = new File(target, 'resources.ap_')
def rOut = new File(project.properties['aapt.out'])
rOut.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rOut.path,
        '--extra-packages', packages.unique().findAll { it != 'com.taldetix' }.join(':'), '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// The app's own R stays the hand-written one in src/main/java.
new File(rOut, 'com/taldetix/R.java').delete()
project.addCompileSourceRoot(rOut.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\n" +
    "android_resource_apk=${apk.path}\nandroid_custom_package=com.taldetix\n"

def keyStore = new File(target, 'push-stub.p12')
if (!keyStore.exists()) {
  def keytool = ['keytool', '-genkeypair', '-alias', 'push', '-keyalg', 'RSA', '-validity', '3650',
              '-dname', 'CN=push.chat.example', '-ext', 'SAN=dns:push.chat.example,dns:localhost',
              '-storetype', 'PKCS12', '-keystore', keyStore.path, '-storepass', 'changeit'].execute()
  if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: ${keytool.err.text}")
}
