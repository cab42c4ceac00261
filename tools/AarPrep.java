import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Run by Maven (exec-maven-plugin, `java tools/AarPrep.java key=value ...`) before compiling:
 *  1. unpacks each AAR under out/aars/,
 *  2. copies the classes of its classes.jar and libs/*.jar into out/classes (main AARs)
 *     or out/test-classes (test AARs), which are on Maven's compile / test class paths,
 *  3. writes a merged AndroidManifest.xml (app manifest + the AARs' application components),
 *  4. runs aapt over the app's res/ and every AAR's res/ to get R.java for the app package and
 *     every AAR package (--extra-packages) and a binary resource APK (resources.ap_),
 *  5. writes com/android/tools/test_config.properties for Robolectric.
 */
public class AarPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : argv) {
      int i = s.indexOf('=');
      a.put(s.substring(0, i), s.substring(i + 1));
    }
    Path out = Paths.get(a.get("out")).toAbsolutePath();
    String appPackage = a.get("package");
    List<Path> mainAars = paths(a.getOrDefault("mainAars", ""));
    List<Path> testAars = paths(a.getOrDefault("testAars", ""));

    Path aarRoot = out.resolve("aars");
    Set<String> frameworkAttrs = frameworkAttrs(a.getOrDefault("aapt", "aapt"), a.get("framework"));
    List<Path> unpacked = new ArrayList<>();
    List<String> packages = new ArrayList<>();
    for (List<Path> group : List.of(mainAars, testAars)) {
      Path classesOut = out.resolve(group == mainAars ? "classes" : "test-classes");
      for (Path aar : group) {
        // <file name>@<last group segment>: androidx.core:core and androidx.test:core must not meet
        Path dir = aarRoot.resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")
            + "@" + aar.getParent().getParent().getParent().getFileName());
        if (unzip(aar, dir, a.get("framework"))) fixRes(dir.resolve("res"), frameworkAttrs);
        unpacked.add(dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
          try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
            ds.forEach(jars::add);
          }
        copyClassesOnce(aar, dir, jars, classesOut);
        // an R class only for AARs that have resources (non-empty R.txt): their code reads <package>.R
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        Path rTxt = dir.resolve("R.txt");
        boolean hasR = Files.exists(rTxt) ? Files.size(rTxt) > 0 : Files.isDirectory(dir.resolve("res"));
        if (hasR && pkg != null && !pkg.equals(appPackage) && !packages.contains(pkg)) packages.add(pkg);
      }
    }

    Path manifest = out.resolve("merged-manifest/AndroidManifest.xml");
    mergeManifest(Paths.get(a.get("manifest")), unpacked, appPackage, manifest);

    Path gen = out.resolve("generated-sources/aapt");
    Files.createDirectories(gen);
    Path apk = out.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay",
        "-M", manifest.toString(), "-I", a.get("framework"),
        "-J", gen.toString(), "-F", apk.toString()));
    if (Files.isDirectory(Paths.get(a.get("res")))) cmd.addAll(List.of("-S", a.get("res")));
    for (Path dir : unpacked)
      if (Files.isDirectory(dir.resolve("res"))) cmd.addAll(List.of("-S", dir.resolve("res").toString()));
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) {
      System.err.println(log);
      throw new IllegalStateException("aapt failed; command in " + out.resolve("aapt-command.txt"));
    }
    if (!log.isBlank()) System.out.println(log.strip());
    // the app commits its own R.java (ids pinned by res/values/public.xml): no second copy
    Files.deleteIfExists(gen.resolve(appPackage.replace('.', '/')).resolve("R.java"));

    Path props = out.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props,
        "android_resource_apk=" + apk + "\n"
            + "android_merged_manifest=" + manifest + "\n"
            + "android_custom_package=" + appPackage + "\n");
    System.out.println("AarPrep: " + mainAars.size() + " main + " + testAars.size() + " test AARs, "
        + packages.size() + " R packages -> " + apk);
  }

  /** Names of the android:attr resources that the framework APK given to aapt -I defines. */
  static Set<String> frameworkAttrs(String aapt, String framework) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    Set<String> r = new HashSet<>();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+)")
        .matcher(new String(p.getInputStream().readAllBytes()));
    while (m.find()) r.add(m.group(1));
    p.waitFor();
    if (r.isEmpty()) throw new IllegalStateException("no android:attr in " + framework);
    return r;
  }

  /**
   * Makes AAR resources digestible for aapt (v1) and the framework it links against:
   * aapt2's short {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>}, and
   * references to android: attributes newer than that framework (android:lStar, API 31, with
   * Debian's API-29 framework-res.apk) are dropped from styleables, styles and XML files.
   */
  static void fixRes(Path res, Set<String> fwAttrs) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (var w = Files.walk(res)) { files = w.filter(f -> f.toString().endsWith(".xml")).toList(); }
    for (Path f : files) {
      String s = Files.readString(f), t = s;
      if (f.getParent().getFileName().toString().startsWith("values"))
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      StringBuilder sb = new StringBuilder();
      java.util.regex.Matcher m = java.util.regex.Pattern.compile(
          "<attr name=\"android:(\\w+)\"\\s*/>"                       // in <declare-styleable>
          + "|<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>"           // in <style>
          + "|\\sandroid:(\\w+)=\"[^\"]*\"").matcher(t);               // attribute in an XML file
      while (m.find()) {
        String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
        boolean drop = !fwAttrs.contains(name) && !(m.group(3) != null && name.equals("name"));
        if (drop) System.out.println("AarPrep: dropped android:" + name + " from " + res.relativize(f));
        m.appendReplacement(sb, drop ? "" : java.util.regex.Matcher.quoteReplacement(m.group()));
      }
      m.appendTail(sb);
      t = sb.toString();
      if (!t.equals(s)) Files.writeString(f, t);
    }
  }

  static List<Path> paths(String s) {
    List<Path> r = new ArrayList<>();
    for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) r.add(Paths.get(p));
    return r;
  }

  /** Unpacks zip into dir unless done before for the same framework (its res gets fixed for it); true if it did. */
  static boolean unzip(Path zip, Path dir, String framework) throws IOException {
    Path stamp = dir.resolve(".unpacked");
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(zip)) >= 0
        && Files.readString(stamp).equals(framework)) return false;
    if (Files.exists(dir.resolve("res")))
      try (var w = Files.walk(dir.resolve("res"))) {
        for (Path p : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
      }
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path t = dir.resolve(e.getName()).normalize();
        if (!t.startsWith(dir)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) Files.createDirectories(t);
        else {
          Files.createDirectories(t.getParent());
          Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    Files.writeString(stamp, framework);
    return true;
  }

  /** Copies the AAR's classes unless the stamp says they are already there (and its first class is). */
  static void copyClassesOnce(Path aar, Path dir, List<Path> jars, Path classesOut) throws IOException {
    Path stamp = dir.resolve(".copied-to-" + classesOut.getFileName());
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
      String probe = Files.readString(stamp).strip();
      if (probe.isEmpty() || Files.exists(classesOut.resolve(probe))) return;
    }
    String first = "";
    for (Path jar : jars) {
      String f = unzipClasses(jar, classesOut);
      if (first.isEmpty() && f != null) first = f;
    }
    Files.writeString(stamp, first);
  }

  /** Copies the jar's entries but its MANIFEST.MF, merging META-INF/services files; returns its first .class. */
  static String unzipClasses(Path jar, Path dir) throws IOException {
    String first = null;
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
        if (first == null && n.endsWith(".class")) first = n;
        Path t = dir.resolve(n).normalize();
        if (!t.startsWith(dir)) throw new IOException("bad entry " + n);
        Files.createDirectories(t.getParent());
        if (n.startsWith("META-INF/services/") && Files.exists(t)) {
          // merge service files instead of overwriting them
          String old = Files.readString(t);
          String add = new String(in.readAllBytes());
          if (!old.contains(add.strip())) Files.writeString(t, old + "\n" + add);
          continue;
        }
        Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return first;
  }

  static Document parse(Path p) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(p.toFile());
  }

  static String manifestPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) return null;
    String pkg = parse(manifest).getDocumentElement().getAttribute("package");
    return pkg.isEmpty() ? null : pkg;
  }

  /** App manifest plus activities, services, receivers and providers declared by the AARs. */
  static void mergeManifest(Path appManifest, List<Path> aars, String appPackage, Path target) throws Exception {
    Document doc = parse(appManifest);
    Element app = (Element) doc.getElementsByTagName("application").item(0);
    Map<String, Element> byName = new HashMap<>();
    for (Node n = app.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        byName.put(qualify(((Element) n).getAttributeNS(ANDROID_NS, "name"), appPackage), (Element) n);
    for (Path dir : aars) {
      Path m = dir.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      Document lib = parse(m);
      String libPkg = lib.getDocumentElement().getAttribute("package");
      NodeList apps = lib.getElementsByTagName("application");
      if (apps.getLength() == 0) continue;
      for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        Element e = (Element) n;
        if (!List.of("activity", "service", "receiver", "provider").contains(e.getTagName())) continue;
        String name = qualify(e.getAttributeNS(ANDROID_NS, "name"), libPkg);
        Element copy = (Element) doc.importNode(e, true);
        copy.setAttributeNS(ANDROID_NS, "android:name", name);
        substitute(copy, appPackage);
        Element have = byName.get(name);
        if (have == null) {
          app.appendChild(copy);
          byName.put(name, copy);
          continue;
        }
        // same component from several AARs (androidx.startup's InitializationProvider): add its <meta-data>
        Set<String> metas = new HashSet<>();
        for (Node c = have.getFirstChild(); c != null; c = c.getNextSibling())
          if (c instanceof Element) metas.add(((Element) c).getAttributeNS(ANDROID_NS, "name"));
        for (Node c = copy.getFirstChild(); c != null; c = c.getNextSibling())
          if (c instanceof Element && "meta-data".equals(((Element) c).getTagName())
              && metas.add(((Element) c).getAttributeNS(ANDROID_NS, "name")))
            have.appendChild(c.cloneNode(true));
      }
    }
    Files.createDirectories(target.getParent());
    var t = TransformerFactory.newInstance().newTransformer();
    t.transform(new DOMSource(doc), new StreamResult(target.toFile()));
  }

  static String qualify(String name, String pkg) {
    return name.startsWith(".") ? pkg + name : (name.contains(".") ? name : pkg + "." + name);
  }

  static void substitute(Element e, String appPackage) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr at = (Attr) attrs.item(i);
      if ("http://schemas.android.com/tools".equals(at.getNamespaceURI())) e.removeAttributeNode(at);
      else at.setValue(at.getValue().replace("${applicationId}", appPackage));
    }
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) substitute((Element) n, appPackage);
  }
}
