// Resolves the AndroidX/AAR dependencies of the never-activated "android" profile with Maven's
// resolver under "highest version wins" (POM <dependencyManagement> constraints included), unpacks
// each AAR, puts every jar and classes.jar on the class paths, links the resources with aapt and
// writes the library R classes and Robolectric's test_config.properties.
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.*
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.DefaultRepositorySystemSession
import org.apache.maven.artifact.versioning.ComparableVersion as V

def sys = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def t = project.build.directory, base = project.basedir.path
def art = { g, a, e, v -> new DefaultArtifact(g, a, e, v) }
def fetch = { g, a, e, v -> sys.resolveArtifact(rs, new ArtifactRequest(art(g, a, e, v), repos, null)).artifact.file }
def poms = [:]
def pom = { g, a, v -> def k = "$g:$a:$v"; if (!poms.containsKey(k)) try { poms[k] = fetch(g, a, 'pom', v).text } catch (e) { poms[k] = null }; poms[k] }
def mv = project.dependencyManagement.dependencies.collectEntries { [(it.groupId + ':' + it.artifactId): it.version] }
def req = new CollectRequest(null, repos)
project.model.profiles.find { it.id == 'android' }.dependencies.each { d ->
  req.addDependency(new Dependency(art(d.groupId, d.artifactId, 'jar', d.version ?: mv[d.groupId + ':' + d.artifactId]), 'compile'))
}
def best, pins = [:]
for (int pass = 0; pass < 4; pass++) {
  req.managedDependencies = (mv + pins).collectMany { k, v -> def p = k.split(':'); ['jar', 'aar'].collect { new Dependency(art(p[0], p[1], it, v), null) } }
  def root
  try { root = sys.collectDependencies(rs, req).root } catch (DependencyCollectionException e) { log.warn(e.message); root = e.result.root }
  best = [:]
  def seen = [] as Set, walk
  walk = { n -> n.children.each { c ->
    def a = c.artifact, k = a.groupId + ':' + a.artifactId
    if (!best[k] || new V(a.version) > new V(best[k].version)) best[k] = a
    if (seen.add(c)) walk(c)
  } }
  walk(root)
  // Gradle's version constraints, published as <dependencyManagement>, take part in "highest wins".
  def cand = [:].withDefault { [] as Set }
  best.each { k, a ->
    def dm = pom(a.groupId, a.artifactId, a.version) =~ /(?s)<dependencyManagement>(.*?)<\/dependencyManagement>/
    if (dm) (dm[0][1] =~ /(?s)<groupId>(.*?)<\/groupId>\s*<artifactId>(.*?)<\/artifactId>\s*<version>([^\[(]*?)<\/version>/).each { m ->
      if (best[m[1] + ':' + m[2]]) cand[m[1] + ':' + m[2]] << m[3]
    }
  }
  def more = [:]
  cand.each { k, vs ->
    def v = vs.findAll { new V(it) > new V(best[k].version) }.sort { new V(it) }.reverse().find { pom(*k.split(':'), it) }
    if (v && v != pins[k]) more[k] = v
  }
  if (!more) break
  pins += more
}
def own = project.dependencies.collect { it.groupId + ':' + it.artifactId } as Set
def libs = [], deps = new ArrayList(project.dependencies)
best.each { k, a ->
  def p = pom(a.groupId, a.artifactId, a.version)
  if (own.contains(k) || best[k + '-android'] || best[k + '-jvm'] || p.contains('<packaging>pom<')) return
  def aar = p.contains('<packaging>aar<'), f = fetch(a.groupId, a.artifactId, aar ? 'aar' : 'jar', a.version)
  if (aar) {
    def d = new File(t, 'aar/' + k.replace(':', '_'))
    def z = new java.util.zip.ZipFile(f)
    z.entries().findAll { !it.directory && it.name ==~ /classes\.jar|R\.txt|AndroidManifest\.xml|res\/.*/ }.each { e ->
      def o = new File(d, e.name), b = z.getInputStream(e).bytes
      // Debian's aapt reads neither aapt2's <id name=…/> nor API 31's android:lStar.
      if (e.name ==~ /res\/.*\.xml/) b = new String(b, 'UTF-8').replace('<id name=', '<item type="id" name=')
          .replaceAll(/\s*android:lStar="[^"]*"|<attr name="android:lStar"\s*\/>/, '').getBytes('UTF-8')
      o.parentFile.mkdirs(); o.bytes = b
    }
    z.close()
    libs << d
    f = new File(d, 'classes.jar')
  }
  deps << new org.apache.maven.model.Dependency(groupId: a.groupId, artifactId: a.artifactId, version: a.version, scope: 'system', systemPath: f.path)
}
project.dependencies = deps
project.dependencyArtifacts = null

def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', "$base/src/main/AndroidManifest.xml",
  '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', "$t/resources.ap_", '-J', "$t/aapt",
  '--output-text-symbols', "$t/aapt", '-S', "$base/src/main/res"] + libs.findAll { new File(it, 'res').exists() }.collectMany { ['-S', "$it/res"] }
new File(t, 'aapt').mkdirs()
def proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue()) throw new RuntimeException('aapt failed')

// Library R classes: each AAR's R.txt names its symbols, aapt's R.txt gives their ids.
def sym = [:]
new File(t, 'aapt/R.txt').eachLine { def p = it.split(' ', 4); sym[p[1] + ' ' + p[2]] = p[3] }
def rc = [:].withDefault { [:].withDefault { [:] } }
libs.findAll { new File(it, 'R.txt').exists() }.each { d ->
  def pkg = (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  if (pkg != project.properties.appPackage) new File(d, 'R.txt').eachLine { def p = it.split(' ', 4)
    rc[pkg][p[1]][p[2]] = "${p[0]} ${p[2]} = ${sym[p[1] + ' ' + p[2]] ?: (p[0] == 'int' ? '0' : '{}')};"
  }
}
def gen = "$t/generated-sources/r"
rc.each { pkg, types ->
  def f = new File(gen, pkg.replace('.', '/') + '/R.java')
  f.parentFile.mkdirs()
  f.text = "package $pkg;\npublic final class R {\n" + types.collect { ty, m ->
    "public static final class $ty {\n" + m.values().collect { 'public static final ' + it }.join('\n') + '\n}\n' }.join('') + '}\n'
}
project.addCompileSourceRoot(gen)
def tc = new File(t, 'test-classes/com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\nandroid_resource_apk=$t/resources.ap_\nandroid_custom_package=${project.properties.appPackage}\n"
