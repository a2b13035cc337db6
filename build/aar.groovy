// Unpacks the resolved AARs, puts their classes.jar (and libs/*.jar) on the class paths, runs aapt.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def base = project.basedir
def target = new File(project.build.directory)
def genMain = new File(target, 'generated-sources/r'), genTest = new File(target, 'generated-test-sources/r')
[genMain, genTest].each { it.deleteDir(); it.mkdirs() }
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def parse = { File f -> dbf.newDocumentBuilder().parse(f) }

def unzip = { File zip, File dir ->
  dir.deleteDir()
  new ZipFile(zip).withCloseable { z ->
    z.entries().each { e ->
      def f = new File(dir, e.name)
      if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
      if (e.directory) { f.mkdirs(); return }
      f.parentFile.mkdirs(); z.getInputStream(e).withCloseable { f.bytes = it.bytes }
    }
  }
}
// aapt v1 (API 29 framework) rejects <id name=""/> and android:lStar (API 31): rewrite the unpacked copies.
// android:lStar in declare-styleables becomes a plain attr "android_lStar" so R.styleable.X_android_lStar still exists.
def fixRes = { File res ->
  res.eachFileRecurse { f ->
    if (!f.name.endsWith('.xml')) return
    def t = f.getText('UTF-8'), o = t
    t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    t = t.replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
    t = t.replaceAll(/<item\s+name="android:lStar"[^>]*>[^<]*<\/item>/, '')
    t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
    if (t != o) f.setText(t, 'UTF-8')
  }
}

def resDirs = [], pkgs = [:] as LinkedHashMap, testActivities = [], extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(target, "aar/${a.groupId}/${a.artifactId}")
  unzip(a.file, dir)
  def test = a.scope == 'test'
  def res = new File(dir, 'res')
  if (res.directory && res.list().length > 0) { fixRes(res); resDirs << res }
  def man = new File(dir, 'AndroidManifest.xml')
  if (man.file) {
    def doc = parse(man), p = doc.documentElement.getAttribute('package')
    if (p) pkgs[p] = (pkgs[p] == false || !test) ? false : true   // true = only test AARs use this package
    def acts = doc.getElementsByTagName('activity')
    if (test) (0..<acts.length).each { testActivities << acts.item(it) }
  }
  a.file = new File(dir, 'classes.jar'); a.artifactHandler = jarHandler
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
    def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name - '.jar', a.version, a.scope, 'jar', null, jarHandler)
    x.file = j; extra << x
  }
}
project.artifacts.addAll(extra)

// Manifest for Robolectric: the app's plus the <activity> entries of test AARs (ui-test-manifest's ComponentActivity).
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appDoc = parse(manifest), appPkg = appDoc.documentElement.getAttribute('package')
if (!appPkg) appDoc.documentElement.setAttribute('package', appPkg = project.groupId + '.' + project.artifactId)
def app = appDoc.getElementsByTagName('application').item(0)
testActivities.each { app.appendChild(appDoc.importNode(it, true)) }
def testManifest = new File(target, 'test-manifest/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(appDoc), new StreamResult(testManifest))

// aapt knows only the API 29 framework: its copies of the manifest and the app's res drop later APIs' attributes.
def later = /\s+android:(dataExtractionRules|canTakeScreenshot)="[^"]*"/
def resDir = new File(base, 'src/main/res'), appRes = new File(target, 'aapt/res'), aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
appRes.deleteDir()
resDir.eachFileRecurse { f ->
  if (!f.file) return
  def d = new File(appRes, resDir.toPath().relativize(f.toPath()).toString()); d.parentFile.mkdirs()
  if (f.name.endsWith('.xml')) d.setText(f.getText('UTF-8').replaceAll(later, ''), 'UTF-8') else d.bytes = f.bytes
}
aaptManifest.setText(testManifest.getText('UTF-8').replaceAll(later, ''), 'UTF-8')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', aaptManifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
def extraPkgs = pkgs.keySet().findAll { it != appPkg }
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
cmd += ['-J', genMain.path, '-F', new File(target, 'resources.ap_').path]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + out + "\ncommand: " + cmd.join(' '))

// The hand-written R of the app is the only one; R classes of test-only packages go to the test sources.
new File(genMain, appPkg.replace('.', '/') + '/R.java').delete()
pkgs.findAll { p, testOnly -> testOnly && p != appPkg }.each { p, t ->
  def rel = p.replace('.', '/') + '/R.java', f = new File(genMain, rel), d = new File(genTest, rel)
  if (f.file) { d.parentFile.mkdirs(); f.renameTo(d) }
}
project.addCompileSourceRoot(genMain.path)
project.addTestCompileSourceRoot(genTest.path)
