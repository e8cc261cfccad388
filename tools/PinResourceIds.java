import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build tool: writes an aapt public.xml that pins every existing resource to the id
 * the checked-in R.java gives it, and declares every id name of R.java.
 * Arguments: the R.txt of a first aapt pass, the checked-in R.java, the public.xml to write.
 */
public class PinResourceIds {

	public static void main(String[] args) throws IOException {
		Map<String, String> ids = new LinkedHashMap<>();
		String type = null;
		Pattern clazz = Pattern.compile("public static final class (\\w+)");
		Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			Matcher c = clazz.matcher(line);
			Matcher f = field.matcher(line);
			if (c.find()) {
				type = c.group(1);
			} else if (f.find() && !"styleable".equals(type)) {
				ids.put(type + "/" + f.group(1), f.group(2));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			String[] parts = line.split(" ");
			if (parts.length == 4 && parts[0].equals("int") && !parts[1].equals("styleable") && !parts[1].equals("id")) {
				String id = ids.get(parts[1] + "/" + parts[2]);
				if (id != null) {
					xml.append(String.format("\t<public type=\"%s\" name=\"%s\" id=\"%s\"/>%n", parts[1], parts[2], id));
				}
			}
		}
		for (Map.Entry<String, String> e : ids.entrySet()) {
			if (e.getKey().startsWith("id/")) {
				String name = e.getKey().substring(3);
				xml.append(String.format("\t<item type=\"id\" name=\"%s\"/>%n", name));
				xml.append(String.format("\t<public type=\"id\" name=\"%s\" id=\"%s\"/>%n", name, e.getValue()));
			}
		}
		Files.createDirectories(Path.of(args[2]).getParent());
		Files.writeString(Path.of(args[2]), xml.append("</resources>\n").toString());
	}
}
