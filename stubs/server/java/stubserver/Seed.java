/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: the shape of its
 * seed data file, stubserver/seed.json, read once at start with Gson. All later state lives in memory.
 * Times in the seed are ages in seconds before the start.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Seed {
	String companyKey;
	List<Named> levels = new ArrayList<Named>();
	List<Named> positions = new ArrayList<Named>();
	List<Named> teams = new ArrayList<Named>();
	List<SUser> users = new ArrayList<SUser>();
	List<Star> stars = new ArrayList<Star>();
	List<Tag> tags = new ArrayList<Tag>();
	List<SOfficial> officials = new ArrayList<SOfficial>();
	Discover discover = new Discover();
	Community community = new Community();
	Version version;

	static class Named {
		int id;
		int parent;
		String name;
	}

	static class SUser {
		long id;
		String rawId, name, email, signature, interest, avatar;
		int gender, level;
		boolean expert;
		List<String> mobile = new ArrayList<String>();
		List<String> phone = new ArrayList<String>();
		List<int[]> teams = new ArrayList<int[]>(); // [team id, position id]
	}

	static class Star {
		long user, target;
		String markName;
	}

	static class Tag {
		long user;
		String name;
		List<Long> by = new ArrayList<Long>();
	}

	static class SOfficial {
		long id;
		String name, avatar, desc, function, welcome;
		List<Rule> rules = new ArrayList<Rule>();
	}

	/** match: a keyword found in a text, or *image, *voice, *user, *item, * (anything). */
	static class Rule {
		String match, reply;
	}

	static class Discover {
		List<Banner> banners = new ArrayList<Banner>();
		List<Module> modules = new ArrayList<Module>();
		List<Recommend> recommend = new ArrayList<Recommend>();
		List<Item> items = new ArrayList<Item>();
		List<Score> scores = new ArrayList<Score>();
		List<DComment> comments = new ArrayList<DComment>();
	}

	static class Banner {
		int id, age;
		String name, image;
		long item;
	}

	static class Module {
		int id;
		String name, icon;
		List<Named> categories = new ArrayList<Named>();
	}

	static class Recommend {
		int module, category;
		long item;
	}

	static class Item {
		long id;
		int module, category, age;
		String name, icon, desc, content;
		boolean comment, score;
	}

	static class Score {
		long item, user;
		int score;
	}

	static class DComment {
		long item, user;
		int age;
		String content;
	}

	static class Community {
		String name;
		List<Board> boards = new ArrayList<Board>();
		List<Post> posts = new ArrayList<Post>();
		List<PComment> comments = new ArrayList<PComment>();
	}

	static class Board {
		int id, parent;
		String name, icon, desc;
		boolean leaf, hot;
	}

	/** Posts get their ids in file order, so list the oldest first. */
	static class Post {
		int board, age;
		long user;
		String title, text, image;
		List<Long> likes = new ArrayList<Long>();
	}

	/** post: the post's place in the posts list, from 1; reply: a floor number. */
	static class PComment {
		int post, reply, age;
		long user;
		String content;
	}

	static class Version {
		int code, size;
		String name, features;
	}

	static Seed load(String resource) {
		InputStream in = Seed.class.getResourceAsStream(resource);
		if (in == null) throw new IllegalStateException("seed data not found on the class path: " + resource);
		try {
			return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		} finally {
			try { in.close(); } catch (Exception ignored) {}
		}
	}
}
