import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step (run as {@code java build/AarResNormalizer.java RES_DIR...}): rewrites the unpacked
 * res/ folders of the libraries in place into the forms that Debian's aapt (v1) accepts.
 * <ul>
 * <li>{@code <id name="x"/>} becomes {@code <item type="id" name="x"/>}</li>
 * <li>{@code <macro>} definitions are dropped and every {@code @macro/x} is expanded</li>
 * <li>a dimen holding a fraction becomes {@code <item type="dimen" format="fraction">}</li>
 * <li>{@code format} is dropped from {@code <attr name="android:...">} inside a styleable</li>
 * <li>{@code @id/} becomes {@code @+id/} outside values folders</li>
 * </ul>
 */
public class AarResNormalizer {
	private static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
	private static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
	private static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
	private static final Pattern FRACTION = Pattern.compile("<dimen(\\s+name=\"[^\"]+\"\\s*)>(\\s*-?[0-9.]+%p?\\s*)</dimen>");
	private static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"|<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");

	public static void main(String[] args) throws IOException {
		List<Path> files = new ArrayList<>();
		for (String dir : args) {
			try (Stream<Path> s = Files.walk(Path.of(dir))) {
				s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
			}
		}
		Map<String, String> macros = new HashMap<>();
		for (Path f : files) {
			if (!isValues(f)) continue;
			Matcher m = MACRO.matcher(read(f));
			while (m.find()) macros.put(m.group(1), m.group(2).trim());
		}
		int changed = 0;
		for (Path f : files) {
			String text = read(f);
			String out = text;
			if (isValues(f)) {
				out = MACRO.matcher(out).replaceAll("");
				out = ID.matcher(out).replaceAll("<item type=\"id\" name=\"$1\"/>");
				out = FRACTION.matcher(out).replaceAll("<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
				out = ANDROID_ATTR.matcher(out).replaceAll(m -> "<attr name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\"");
			} else {
				out = out.replace("=\"@id/", "=\"@+id/");
			}
			if (out.contains("@macro/")) {
				out = MACRO_REF.matcher(out).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
			}
			if (!out.equals(text)) {
				Files.writeString(f, out, StandardCharsets.UTF_8);
				changed++;
			}
		}
		System.out.println("AarResNormalizer: " + changed + " files rewritten");
	}

	private static boolean isValues(Path f) {
		return f.getParent().getFileName().toString().startsWith("values");
	}

	private static String read(Path f) throws IOException {
		return Files.readString(f, StandardCharsets.UTF_8);
	}
}
