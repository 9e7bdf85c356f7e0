/* Stand-in for the manager's help indexer: writes index.txt listing each help page with its title. */
package com.dranotix.manager.core.help;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HelpIndexer
{
	private static final String INDEX_FILE = "index.txt";

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Writes dir/index.txt: one line "relative/path<TAB>title" per .htm/.html file below dir, sorted by path. */
	public static void indexHelp(String dirAbsolutePath) throws IOException
	{
		Path dir = Paths.get(dirAbsolutePath);
		List<Path> pages;
		try (Stream<Path> s = Files.walk(dir))
		{
			pages = s.filter(p -> p.toString().toLowerCase().matches(".*\\.html?$") && Files.isRegularFile(p))
					.sorted().collect(Collectors.toList());
		}
		List<String> lines = new ArrayList<String>();
		for (Path p : pages)
		{
			Matcher m = TITLE.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			String title = m.find() ? m.group(1).replaceAll("\\s+", " ").trim() : "";
			lines.add(dir.relativize(p).toString().replace('\\', '/') + "\t" + title);
		}
		Files.write(dir.resolve(INDEX_FILE), lines, StandardCharsets.UTF_8);
	}
}
