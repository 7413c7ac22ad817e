/*
 * Stand-in for the game store's backend (see StubServer): the catalogue read from catalogue.tsv
 * (games, categories, subjects, tabs, banners, featured rows, paid services, seed users), and the
 * state clients build up (accounts, check-ins, comments). Kept in memory.
 */
package stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

	static final class Game {
		String id;
		String name;
		String category;
		String pkg;
		String sizeMb;
		String price;
		String avgscore;
		long downloads;
		String company;
		String version;
		String language;
		String updated;
		String resume;
		String descrip;
	}

	static final class Category {
		String id;
		String title;
	}

	static final class Subject {
		String id;
		String title;
		List<String> gameIds = new ArrayList<String>();
	}

	static final class Tab {
		String id;
		String title;
		String layout;
		String rule;
	}

	static final class Banner {
		String id;
		String gameId;
		String title;
		String link;
	}

	static final class Tile {
		int row;
		String ptype;
		String target;
		String title;
	}

	static final class Charge {
		String serviceId;
		String secret;
		String md5code;
		String price;
		String currency;
	}

	static final class User {
		String email;
		String password;
		String question;
		String answer;
		String localuser;
		String account;
		int points;
		int streak;
		int checkins;
		/** Day (epoch day) and time (epoch seconds) of the last check-in; -1 when none. */
		long lastDay = -1;
		long lastTime = -1;
	}

	static final class Comment {
		long seq;
		String gameId;
		float score;
		String title;
		String comment;
		String username;
		String time;
	}

	final Map<String, String> settings = new LinkedHashMap<String, String>();
	final Map<String, Game> games = new LinkedHashMap<String, Game>();
	final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
	final Map<String, Tab> tabs = new LinkedHashMap<String, Tab>();
	final List<Banner> banners = new ArrayList<Banner>();
	final List<Tile> tiles = new ArrayList<Tile>();
	final Map<String, Charge> charges = new LinkedHashMap<String, Charge>();
	final Map<String, String> welcome = new LinkedHashMap<String, String>();
	/** Users by localuser + ":" + lower-case name (e-mail for game-zone accounts). */
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Comment> comments = new ArrayList<Comment>();

	Catalogue(Reader source, long today) throws IOException {
		BufferedReader in = new BufferedReader(source);
		String line;
		int lineNo = 0;
		while ((line = in.readLine()) != null) {
			lineNo++;
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			try {
				switch (f[0]) {
				case "set":
					settings.put(f[1], f.length > 2 ? f[2].trim() : "");
					break;
				case "category": {
					Category c = new Category();
					c.id = f[1];
					c.title = f[2];
					categories.put(c.id, c);
					break;
				}
				case "game": {
					Game g = new Game();
					g.id = f[1];
					g.name = f[2];
					g.category = f[3];
					g.pkg = f[4];
					g.sizeMb = f[5];
					g.price = f[6];
					g.avgscore = f[7];
					g.downloads = Long.parseLong(f[8]);
					g.company = f[9];
					g.version = f[10];
					g.language = f[11];
					g.updated = f[12];
					g.resume = f[13];
					g.descrip = f[14];
					games.put(g.id, g);
					break;
				}
				case "charge": {
					Charge c = new Charge();
					c.serviceId = f[1];
					c.secret = f[2];
					c.md5code = f[3];
					c.price = f[4];
					c.currency = f[5];
					charges.put(c.serviceId, c);
					break;
				}
				case "subject": {
					Subject s = new Subject();
					s.id = f[1];
					s.title = f[2];
					for (String id : f[3].split(",")) {
						if (!id.trim().isEmpty()) {
							s.gameIds.add(id.trim());
						}
					}
					subjects.put(s.id, s);
					break;
				}
				case "tab": {
					Tab t = new Tab();
					t.id = f[1];
					t.title = f[2];
					t.layout = f[3];
					t.rule = f[4];
					tabs.put(t.id, t);
					break;
				}
				case "banner": {
					Banner b = new Banner();
					b.id = f[1];
					b.gameId = f[2];
					b.title = f[3];
					b.link = f.length > 4 ? f[4] : "";
					banners.add(b);
					break;
				}
				case "featured": {
					Tile t = new Tile();
					t.row = Integer.parseInt(f[1]);
					t.ptype = f[2];
					t.target = f[3];
					t.title = f[4];
					tiles.add(t);
					break;
				}
				case "welcome":
					welcome.put(f[1], f[2]);
					break;
				case "user": {
					User u = new User();
					u.email = f[1];
					u.password = f[2];
					u.question = f[3];
					u.answer = f[4];
					u.localuser = f[5];
					u.account = f[6];
					u.points = Integer.parseInt(f[7]);
					u.streak = Integer.parseInt(f[8]);
					u.checkins = Integer.parseInt(f[9]);
					if (u.checkins > 0) {
						// Seed users last checked in two days before the server started.
						u.lastDay = today - 2;
						u.lastTime = (today - 2) * 86400L + 12 * 3600L;
					}
					users.put(userKey(u.localuser, u.email), u);
					break;
				}
				default:
					throw new IOException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException("catalogue line " + lineNo + ": " + e, e);
			}
		}
	}

	static String userKey(String localuser, String name) {
		return (localuser == null ? "1" : localuser) + ":" + (name == null ? "" : name.toLowerCase(Locale.ROOT));
	}

	String setting(String key, String def) {
		String v = settings.get(key);
		return v == null || v.isEmpty() ? def : v;
	}

	int pageSize() {
		return Integer.parseInt(setting("page.size", "10"));
	}
}
