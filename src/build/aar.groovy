// Puts each AAR's classes.jar on the classpaths in place of the AAR, and makes R and the
// resource apk with Debian's aapt from the app's res and the AARs' res.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

String dedupe(String block) {
    Set<String> attrs = new HashSet<>()
    block.replaceAll(/<attr name="([^"]+)"\s*\/>/) { all, n -> attrs.add(n) ? all : '' }
}

def prop = { String k -> session.userProperties[k] ?: project.properties[k] }
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def handler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('aar')
handler.addedToClasspath = true; handler.extension = 'jar'; handler.language = 'java'

def resDirs = []
def packages = new TreeSet(['com.getkeepsafe.unlisted.data'])
project.artifacts.findAll { it.type == 'aar' }.sort { it.file.name }.each { a ->
    def dir = new File(aarRoot, a.file.name - ~/\.aar$/)
    def jar = new File(dir, 'classes.jar')
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir(); dir.mkdirs()
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name); out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
        zip.close()
        // One jar: classes.jar with libs/*.jar folded in (an empty one where the AAR has none).
        def parts = [jar] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        def merged = new File(dir, 'merged.jar'); def seen = new HashSet()
        merged.withOutputStream { fos ->
            def zos = new ZipOutputStream(fos)
            parts.findAll { it.exists() }.each { p ->
                def z = new ZipFile(p)
                z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                    zos.putNextEntry(new ZipEntry(e.name)); zos << z.getInputStream(e); zos.closeEntry()
                }
                z.close()
            }
            zos.close()
        }
        jar.delete(); merged.renameTo(jar)
        // aapt 1 reads neither the aapt 2 id shorthand nor android:lStar (framework-res is API 29).
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.text, u = t
            if (f.parentFile.name.startsWith('values')) {
                u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                     .replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/, '<attr name="$1"/>')
                // aapt 1 refuses an attr named twice in one styleable.
                u = u.replaceAll(/(?s)<declare-styleable.*?<\/declare-styleable>/) { String block -> dedupe(block) }
            } else if (f.parentFile.name.startsWith('layout')) {
                u = t.replace('"@id/', '"@+id/')  // aapt 1 reads no forward @id reference
            }
            if (u != t) f.text = u
        }
        new File(dir, '.done').text = ''
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find() && m.group(1) != prop('app.package')) packages << m.group(1)
    }
    a.file = jar; a.artifactHandler = handler
}

// R for the app (and the data package, which reads its own R), and for each library.
def gen = new File(target, 'generated-sources/r-all')
def apk = new File(target, 'resources.ap_')
def manifest = new File(prop('app.manifest'))
def appRes = new File(prop('app.res'))
def inputs = [manifest] + (appRes.exists() ? [appRes] : [])
def stamp = new File(target, 'r.stamp')
// A folder's time moves when a file is added to it or taken away.
def newest = inputs.collect { f -> f.isDirectory() ? (f.listFiles().collectMany { d -> (d.listFiles()?.collect { it.lastModified() } ?: []) + [d.lastModified()] } + [0L]).max() : f.lastModified() }.max()
if (!stamp.exists() || stamp.lastModified() < newest || !apk.exists()) {
    gen.deleteDir(); gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path]
    if (appRes.exists()) cmd += ['-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    cmd += ['-I', prop('framework.res'), '-J', gen.path,
            '--custom-package', prop('app.package'),
            '--extra-packages', packages.join(':'), '-F', apk.path]
    def proc = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def output = proc.inputStream.text
    if (proc.waitFor() != 0) { println output; throw new RuntimeException('aapt failed') }
    def app = new File(target, 'generated-sources/r-app'); def lib = new File(target, 'generated-sources/r-lib')
    app.deleteDir(); lib.deleteDir()
    def appPkgs = [prop('app.package'), 'com.getkeepsafe.unlisted.data']
    gen.eachFileRecurse { f ->
        if (!f.name.equals('R.java')) return
        def rel = gen.toPath().relativize(f.toPath()).toString()
        def pkg = rel.replace('/R.java', '').replace('/', '.')
        def text = f.text.replaceAll(/(?s)\/\*.*?\*\//, '').replaceAll(/(?m)^\s*\/\/.*\n/, '')
        def lstar = text =~ /public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/
        if (lstar.find() && !text.contains('ColorStateListItem_android_lStar'))
            text = text.replace(lstar.group(0), lstar.group(0) + "\n public static final int ColorStateListItem_android_lStar = ${lstar.group(2)};")
        def out = new File(pkg in appPkgs ? app : lib, rel); out.parentFile.mkdirs(); out.text = text
    }
    gen.deleteDir()
    stamp.text = ''
}
