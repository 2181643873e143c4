// Runs in phase initialize (gmavenplus). Resolves the dependencies listed in the pom's properties
// as Gradle would, unpacks the AARs, links all resources with Debian's aapt2 and hands Maven the
// flat list of jars. See README.md ("Build").
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def props = project.properties
File base = project.basedir
File target = new File(project.build.directory)
File classes = new File(project.build.outputDirectory)
File testClasses = new File(project.build.testOutputDirectory)
classes.mkdirs(); testClasses.mkdirs()

def coords = { String key -> (props.getProperty(key) ?: '').split(/\s+/).findAll { it } }
Set<String> leftOut = coords('left.out') as Set
Map<String, String> fixed = [:]
project.dependencyManagement?.dependencies?.each { fixed["${it.groupId}:${it.artifactId}".toString()] = it.version }

// ---- 1. versions: a declared or managed version wins, else the highest met ----
Map<String, String> chosen = [:]
Map<String, String> scopes = [:]
def queue = new ArrayDeque<String>()
def rank = { String s -> s == 'provided' ? 0 : s == 'compile' ? 2 : 1 }
def want = { String ga, String v, String scope, boolean declared ->
    if (leftOut.contains(ga)) return
    if (fixed[ga]) v = fixed[ga]
    if (declared) fixed[ga] = v
    String cur = chosen[ga]
    boolean changed = false
    if (cur == null || (!fixed.containsKey(ga) && new ComparableVersion(v) > new ComparableVersion(cur))) {
        chosen[ga] = v; changed = true
    }
    if (scopes[ga] == null || rank(scope) > rank(scopes[ga])) { scopes[ga] = scope; changed = true }
    if (changed && scope != 'provided') queue.add(ga)
}
def rangeVersion = { String g, String a, String v ->
    if (!(v.startsWith('[') || v.startsWith('('))) return v
    def inner = v.substring(1, v.length() - 1).split(',', -1)
    if (inner.length == 2 && inner[0] == inner[1]) return inner[0]
    def r = system.resolveVersionRange(repoSession, new VersionRangeRequest(new DefaultArtifact("$g:$a:pom:$v"), repos, null))
    return r.highestVersion.toString()
}
want(props.getProperty('android.all').split(':')[0..1].join(':'), props.getProperty('android.all').split(':')[2], 'provided', true)
coords('compile.deps').each { def p = it.split(':'); want("${p[0]}:${p[1]}".toString(), p[2], 'compile', true) }
coords('test.deps').each { def p = it.split(':'); want("${p[0]}:${p[1]}".toString(), p[2], 'test', true) }
Map<String, String> packaging = [:]
while (!queue.isEmpty()) {
    String ga = queue.poll()
    def (g, a) = ga.split(':')
    def art = new DefaultArtifact("$g:$a:pom:${chosen[ga]}")
    def desc = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(art, repos, null))
    def pom = system.resolveArtifact(repoSession, new ArtifactRequest(art, repos, null)).artifact.file
    packaging[ga] = ((pom.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/).with { it.find() ? it.group(1) : 'jar' })
    desc.dependencies.each { d ->
        if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
        def da = d.artifact
        if (da.classifier) return
        want("${da.groupId}:${da.artifactId}".toString(), rangeVersion(da.groupId, da.artifactId, da.version), scopes[ga], false)
    }
}

// ---- 2. artifacts: AARs are unpacked, jars go on the class path ----
File aarDir = new File(target, 'aar')
List<Dependency> flat = []
List<Map> aars = []
chosen.each { ga, v ->
    def (g, a) = ga.split(':')
    String pk = packaging[ga] ?: 'jar'
    String scope = scopes[ga]
    if (pk == 'pom') return
    if (pk == 'aar') {
        def file = system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact("$g:$a:aar:$v"), repos, null)).artifact.file
        File out = new File(aarDir, "${g}_${a}")
        File into = scope == 'test' ? testClasses : classes
        File stamp = new File(out, '.unpacked-' + v)
        if (!stamp.exists()) {
            out.deleteDir(); out.mkdirs()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().each { e ->
                    if (e.directory) return
                    def n = e.name
                    if (n == 'classes.jar' || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                        File tmp = File.createTempFile('aar', '.jar')
                        zip.getInputStream(e).withCloseable { Files.copy(it, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                        new ZipFile(tmp).withCloseable { inner ->
                            inner.entries().each { ie ->
                                if (ie.directory || !(ie.name.endsWith('.class') || ie.name.endsWith('.kotlin_module')) || ie.name.startsWith('META-INF/versions/')) return
                                File f = new File(into, ie.name); f.parentFile.mkdirs()
                                inner.getInputStream(ie).withCloseable { Files.copy(it, f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                            }
                        }
                        tmp.delete()
                    } else if (n.startsWith('res/') || n.startsWith('assets/') || n == 'AndroidManifest.xml' || n == 'R.txt') {
                        File f = new File(out, n); f.parentFile.mkdirs()
                        zip.getInputStream(e).withCloseable { Files.copy(it, f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                    }
                }
            }
            stamp.text = ''
        }
        aars << [dir: out, name: "${g}_${a}-${v}".toString()]
    } else {
        def d = new Dependency(groupId: g, artifactId: a, version: v, scope: scope)
        d.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
        flat << d
    }
}
project.dependencies = flat
project.dependencyArtifacts = null

// ---- 3. resources: patch the AARs' res for this aapt2, compile, link once ----
String aapt2 = '/usr/bin/aapt2'
def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n$out")
}
File flatDir = new File(target, 'aar-flat'); flatDir.mkdirs()
List<File> zips = []
aars.each { aar ->
    File res = new File(aar.dir, 'res')
    if (!res.isDirectory()) return
    File zip = new File(flatDir, aar.name + '.zip')
    if (!zip.exists()) {
        res.eachDir { if (it.name =~ /-v(\d+)/ && (it.name =~ /-v(\d+)/)[0][1].toInteger() >= 30) it.deleteDir() }
        Map<String, String> macros = [:]
        res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
        }
        res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            String t = f.text, o = t
            t = t.replaceAll(/\s*<macro name="[^"]+">[^<]*<\/macro>/, '')
            macros.each { k, v -> t = t.replace("@macro/$k", v) }
            t = t.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            if (t != o) f.text = t
        }
        run([aapt2, 'compile', '--dir', res.path, '-o', zip.path])
    }
    zips << zip
}
File appRes = new File(base, 'src/main/res')
File appZip = new File(target, 'app-res.zip')
appZip.delete()
if (appRes.isDirectory()) run([aapt2, 'compile', '--dir', appRes.path, '-o', appZip.path])
File assets = new File(target, 'merged-assets'); assets.deleteDir(); assets.mkdirs()
(aars.collect { new File(it.dir, 'assets') } + [new File(base, 'src/main/assets')]).findAll { it.isDirectory() }.each { dir ->
    dir.eachFileRecurse { f ->
        if (f.isFile()) {
            File t = new File(assets, dir.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
            Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
File gen = new File(target, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
File rTxt = new File(target, 'R.txt')
File apk = new File(target, 'resources.apk')
List<String> link = [aapt2, 'link', '-I', props.getProperty('framework.res'),
                     '--manifest', new File(base, 'src/main/AndroidManifest.xml').path, '--auto-add-overlay',
                     '--java', gen.path, '--output-text-symbols', rTxt.path, '-o', apk.path, '-A', assets.path]
zips.each { link += ['-R', it.path] }
if (appZip.exists()) link += ['-R', appZip.path]
run(link)

// Each library's R holds only its own symbols, with the ids of the app's R.txt.
Map<String, String> ids = [:]
rTxt.eachLine { l -> def p = l.split(' ', 4); ids[p[1] + ' ' + p[2]] = l }
aars.each { aar ->
    File own = new File(aar.dir, 'R.txt')
    File man = new File(aar.dir, 'AndroidManifest.xml')
    if (!own.exists() || own.length() == 0 || !man.exists()) return
    def m = man.text =~ /package="([^"]+)"/
    if (!m.find()) return
    String pkg = m.group(1)
    if (pkg == 'com.calvarix.android') return
    Map<String, List<String>> byType = new TreeMap<>()
    own.eachLine { l ->
        def p = l.split(' ', 4)
        String line = ids[p[1] + ' ' + p[2]]
        if (line == null) return
        def q = line.split(' ', 4)
        String field = q[0] == 'int[]' ?
                "public static final int[] ${q[2]} = ${q[3]};" :
                "public static final int ${q[2]} = ${q[3]};"
        byType.computeIfAbsent(p[1]) { [] } << field
    }
    File rf = new File(gen, pkg.replace('.', '/') + '/R.java'); rf.parentFile.mkdirs()
    rf.withWriter { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        byType.each { t, fields -> w << "  public static final class $t {\n"; fields.each { w << "    $it\n" }; w << "  }\n" }
        w << "}\n"
    }
}

// Robolectric's binary resource mode reads this from the test class path.
File cfg = new File(testClasses, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${assets.path}
android_custom_package=com.calvarix.android
"""

// ---- 4. sources: src/main/java and stubs, less the exclusion list (none with -Pall) ----
Set<String> excluded = (props.getProperty('build.all') ? [] : coords('build.excludes')) as Set
File srcMain = new File(target, 'src-main'); srcMain.deleteDir(); srcMain.mkdirs()
['src/main/java', 'stubs'].each { root ->
    File dir = new File(base, root)
    if (!dir.isDirectory()) return
    dir.eachFileRecurse { f ->
        if (!f.isFile() || !(f.name.endsWith('.java') || (f.name.endsWith('.kt') && !session.userProperties.getProperty('build.skipKotlin')))) return
        String rel = base.toPath().relativize(f.toPath()).toString()
        if (excluded.contains(rel)) return
        File t = new File(srcMain, dir.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
        Files.copy(f.toPath(), t.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
    }
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(srcMain.path)
project.addCompileSourceRoot(gen.path)
