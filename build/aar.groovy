// Run by gmavenplus in generate-sources. Maven puts no AAR on a class path, and no Android plug-in
// builds here: this unpacks each AAR, makes its classes.jar the artifact's file, and runs Debian's aapt
// over the app's and the libraries' resources to make R and the resource apk that Robolectric reads.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = []

project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { artifact ->
    def dir = new File(aars, "${artifact.groupId}_${artifact.artifactId}_${artifact.version}")
    def done = new File(dir, '.done')
    if (!done.exists()) {
        new ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // Debian's aapt (Android 10) reads older resource files: three rewrites make it accept these.
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { file ->
            if (!file.parentFile.name.startsWith('values') || !file.name.endsWith('.xml')) return
            def text = file.text
                .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr\s[^>]*name="android:[^>]*>/) { it.replaceAll(/\s+format="[^"]*"/, '') }
            text = text.replaceAll(/(?s)<declare-styleable.*?<\/declare-styleable>/) { block ->
                def seen = [] as Set
                block.replaceAll(/(?s)<attr\s+name="([^"]+)"[^>]*?(\/>|>.*?<\/attr>)/) { all, name, rest ->
                    seen.add(name) ? all : ''
                }
            }
            file.text = text
        }
        done.text = ''
    }
    def classes = new File(dir, 'classes.jar')
    artifact.file = classes
    artifact.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.directory && res.list().length > 0) resDirs << res
    if (rTxt.exists() && rTxt.length() > 0)
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def gen = new File(project.properties.gen)
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', "${project.basedir}/src/main/AndroidManifest.xml",
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-S', "${project.basedir}/src/main/res"] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-J', gen.path, '--extra-packages', packages.unique().join(':'), '-F', apk.path]
def process = command.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$errors")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_resource_apk=${apk.path}
android_custom_package=com.ixbelor.pro
"""
log.info("aar: ${resDirs.size()} resource folders, R for ${packages.size() + 1} packages")
