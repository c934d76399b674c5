/*
 * Stand-in for the game's online server, for this machine only. It is not part of the game: it
 * listens on the loopback address and speaks what unnamed.ServerClient and unnamed.ServerApi
 * send (an HTTP POST whose body is the client header, a command name and its arguments, all in
 * Java DataOutput form; the reply is a header, an int status and the command's payload). It keeps
 * everything in memory while it runs: one unique name per user id, the best score per user per
 * board, uploaded content under new numeric ids, ratings, and the games each user played.
 *
 * Start it (after mvn compile): java -cp target/classes server.GameServer [port]
 * The game reaches it through the UNITYENTRYPOINT app property, http://127.0.0.1:<port>/m7.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
	public static final String PATH = "/m7";
	/** The marker that starts every request body. */
	static final int MARKER = 100001;
	/** Timed boards ("LEADERBOARDS1".."9", lower is better) and ghost categories. */
	static final String BOARD = "LEADERBOARDS";
	static final String GHOSTS = "GHOSTDATAS";
	static final int TIERS = 9;
	static final int MAX_NAME = 15;
	static final int MAX_UPLOAD = 16384;
	static final int MAX_UPLOADS = 20;
	static final int MAX_PAGE = 50;
	static final int MAX_RECOMMENDED = 5;

	private final HttpServer http;
	private volatile int delay;
	private volatile int httpStatus = 200;
	private boolean stopped;

	private final Map<String, String> names = new HashMap<String, String>();
	private final Map<String, Map<String, Score>> boards = new HashMap<String, Map<String, Score>>();
	private final Map<Integer, Content> contents = new LinkedHashMap<Integer, Content>();
	private int nextContentId = 1;
	private final Map<Integer, Map<String, Integer>> ratings = new HashMap<Integer, Map<String, Integer>>();
	private final Map<Integer, Set<String>> players = new HashMap<Integer, Set<String>>();
	private final Map<String, Stats> stats = new HashMap<String, Stats>();
	private final Map<Integer, String> catalogue = new LinkedHashMap<Integer, String>();

	public static final class Score
	{
		public final String user;
		public final int score;
		public final String extra;
		public final long time;

		Score(String user, int score, String extra, long time)
		{
			this.user = user;
			this.score = score;
			this.extra = extra;
			this.time = time;
		}
	}

	public static final class Content
	{
		public int id;
		public String user;
		public String category;
		public String title;
		public String description;
		public int type;
		public long time;
		public int downloads;
		public Map<String, String> meta;
		public byte[] data;
	}

	static final class Stats
	{
		int submits;
		long sum;
		long lastPlay;
		int downloads;
	}

	private GameServer(int port) throws IOException
	{
		catalogue.put(1, "Racing Game");
		catalogue.put(2, "Rally Two");
		catalogue.put(3, "Block Puzzle");
		catalogue.put(4, "Space Courier");
		catalogue.put(5, "Kart Night");
		catalogue.put(6, "Word Grid");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(PATH, this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free one. */
	public static GameServer start(int port) throws IOException
	{
		return new GameServer(port);
	}

	public static void main(String[] args) throws IOException
	{
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("Stand-in game server on " + s.entryPoint() + " (Ctrl+C stops it)");
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public String entryPoint()
	{
		return "http://127.0.0.1:" + port() + PATH;
	}

	public synchronized void stop()
	{
		if (!stopped)
			http.stop(0);
		stopped = true;
	}

	/** Waits this many ms before each reply. */
	public void setDelay(int ms)
	{
		delay = ms;
	}

	/** Anything but 200 answers every request with that HTTP status, as a closed server. */
	public void setHttpStatus(int code)
	{
		httpStatus = code;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			if (delay > 0)
				Thread.sleep(delay);
			int code = httpStatus;
			byte[] reply = null;
			if (code == 200 && !"POST".equals(ex.getRequestMethod()))
				code = 405;
			else if (code == 200)
			{
				reply = answer(new DataInputStream(ex.getRequestBody()));
				if (reply == null)
					code = 400;
			}
			if (reply == null)
				ex.sendResponseHeaders(code, -1);
			else
			{
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			ex.close();
		}
	}

	/** The reply body, or null for a request that is not in the client's format (HTTP 400). */
	byte[] answer(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			if (in.readInt() != MARKER)
				return null;
			String user = in.readUTF();
			in.readInt(); // device id
			int game = in.readInt();
			in.readUTF(); // language
			in.readInt();
			in.readInt();
			String command = in.readUTF();
			if (user.trim().length() == 0)
				return null;
			// the reply header the client skips: time, 0, "", 0
			out.writeLong(System.currentTimeMillis());
			out.writeInt(0);
			out.writeUTF("");
			out.writeInt(0);
			synchronized (this)
			{
				seen(game, user);
				if (!run(command, user, game, in, out))
					return null;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		out.flush();
		return bytes.toByteArray();
	}

	private boolean run(String command, String user, int game, DataInputStream in, DataOutputStream out) throws IOException
	{
		if (command.equals("M7RegisterName"))
		{
			String nick = in.readUTF();
			in.readUTF(); // token: the IPC community sends none
			String[] msg = new String[1];
			int status = register(user, nick, msg);
			out.writeInt(status);
			out.writeUTF(msg[0]);
		}
		else if (command.equals("M7GetProfileValue"))
		{
			String key = in.readUTF();
			String name = names.get(user);
			boolean known = key.equals("nickname") && name != null;
			out.writeInt(known ? 1 : -40);
			out.writeUTF(known ? name : "");
		}
		else if (command.equals("M7SubmitScore"))
		{
			int score = in.readInt();
			String board = in.readUTF();
			String extra = in.readUTF();
			String[] msg = new String[1];
			out.writeInt(submit(user, board, score, extra, msg));
			out.writeUTF(msg[0]);
		}
		else if (command.equals("M7RateGame"))
		{
			int vote = in.readInt();
			in.readUTF();
			if (vote < 1 || vote > 10)
				out.writeInt(-1);
			else
			{
				votes(game).put(user, vote);
				out.writeInt(vote);
			}
		}
		else if (command.equals("M7GetLeaderboard"))
			leaderboard(user, in.readInt(), in.readInt(), in.readUTF(), out);
		else if (command.equals("M7UploadContent"))
		{
			String category = in.readUTF();
			String title = in.readUTF();
			String description = in.readUTF();
			int type = in.readInt();
			int m = in.readInt();
			Map<String, String> meta = new LinkedHashMap<String, String>();
			for (int i = 0; i < m; i++)
				meta.put(in.readUTF(), in.readUTF());
			int length = in.readInt();
			String[] msg = new String[1];
			int status;
			if (length < 0 || length > MAX_UPLOAD)
			{
				status = -51;
				msg[0] = "The upload is larger than " + MAX_UPLOAD + " bytes.";
			}
			else
			{
				byte[] data = new byte[length];
				in.readFully(data);
				status = upload(user, category, title, description, type, meta, data, msg);
			}
			out.writeInt(status);
			out.writeUTF(msg[0]);
		}
		else if (command.equals("M7DownloadContent"))
		{
			in.readInt();
			String id = in.readUTF();
			in.readInt();
			in.readInt();
			in.readUTF();
			download(user, id, out);
		}
		else if (command.equals("M7RecommendGame"))
		{
			List<String> titles = recommend(game);
			out.writeInt(1);
			out.writeInt(titles.size());
			for (String t : titles)
				out.writeUTF(t);
		}
		else if (command.equals("M7GetUserStats"))
		{
			in.readUTF();
			Map<String, String> s = userStats(user);
			out.writeInt(1);
			out.writeInt(s.size());
			for (Map.Entry<String, String> e : s.entrySet())
			{
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue());
			}
		}
		else
			return false;
		return true;
	}

	private void seen(int game, String user)
	{
		Set<String> s = players.get(game);
		if (s == null)
			players.put(game, s = new HashSet<String>());
		s.add(user);
	}

	private Map<String, Integer> votes(int game)
	{
		Map<String, Integer> v = ratings.get(game);
		if (v == null)
			ratings.put(game, v = new HashMap<String, Integer>());
		return v;
	}

	private Stats stats(String user)
	{
		Stats s = stats.get(user);
		if (s == null)
			stats.put(user, s = new Stats());
		return s;
	}

	// ---- the work, also open to tests that seed the server ----

	/** Gives the user this name: 1 if done, -1 for a bad name, -2 when another user has it. */
	public synchronized int register(String user, String nick, String[] msg)
	{
		nick = nick.trim();
		if (nick.length() == 0 || nick.length() > MAX_NAME)
		{
			msg[0] = "A name has 1 to " + MAX_NAME + " characters.";
			return -1;
		}
		for (int i = 0; i < nick.length(); i++)
			if (nick.charAt(i) < 32 || nick.charAt(i) > 126)
			{
				msg[0] = "A name has letters, digits and signs only.";
				return -1;
			}
		for (Map.Entry<String, String> e : names.entrySet())
			if (e.getValue().equalsIgnoreCase(nick) && !e.getKey().equals(user))
			{
				msg[0] = "The name " + nick + " is taken.";
				return -2;
			}
		names.put(user, nick);
		msg[0] = "Welcome, " + nick + "!";
		return 1;
	}

	public synchronized String nameOf(String user)
	{
		return names.get(user);
	}

	/**
	 * Keeps the score if it is the user's best on the board. Returns the user's rank there, or
	 * -40 when the user has no name, -1 for an unknown board or an extra that names no ghost.
	 */
	public synchronized int submit(String user, String board, int score, String extra, String[] msg)
	{
		if (names.get(user) == null)
		{
			msg[0] = "Register a name first.";
			return -40;
		}
		if (tier(board, BOARD) < 0)
		{
			msg[0] = "There is no board " + board + ".";
			return -1;
		}
		// "<car>,<content id>": the game races the ghost that the id names
		int comma = extra.indexOf(',');
		Integer ghost = comma > 0 && number(extra.substring(0, comma)) != null ? number(extra.substring(comma + 1)) : null;
		if (score < 0 || ghost == null || !contents.containsKey(ghost))
		{
			msg[0] = "The score does not name a ghost.";
			return -1;
		}
		Stats s = stats(user);
		s.submits++;
		s.sum += score;
		s.lastPlay = System.currentTimeMillis();
		Map<String, Score> b = boards.get(board);
		if (b == null)
			boards.put(board, b = new HashMap<String, Score>());
		Score old = b.get(user);
		boolean best = old == null || score < old.score;
		if (best)
			b.put(user, new Score(user, score, extra, s.lastPlay));
		List<Score> rows = rows(board);
		int rank = rows.indexOf(b.get(user)) + 1;
		msg[0] = (best ? "New best: " + score : "Your best stays " + old.score) + ". Rank " + rank + " of " + rows.size() + ".";
		return rank;
	}

	/** The board's rows, best first; "" is the overall board. */
	public synchronized List<Score> rows(String board)
	{
		List<Score> rows = new ArrayList<Score>();
		if (board.length() == 0)
		{
			// a user earns, on each board, one point per player ranked at or below them
			Map<String, Integer> points = new HashMap<String, Integer>();
			for (String key : boards.keySet())
			{
				List<Score> r = rows(key);
				for (int i = 0; i < r.size(); i++)
				{
					Integer p = points.get(r.get(i).user);
					points.put(r.get(i).user, (p == null ? 0 : p.intValue()) + r.size() - i);
				}
			}
			for (Map.Entry<String, Integer> e : points.entrySet())
				rows.add(new Score(e.getKey(), e.getValue(), "", 0));
			Collections.sort(rows, (a, b) -> a.score != b.score ? b.score - a.score : names.get(a.user).compareTo(names.get(b.user)));
			return rows;
		}
		Map<String, Score> b = boards.get(board);
		if (b != null)
			rows.addAll(b.values());
		Collections.sort(rows, (x, y) -> x.score != y.score ? x.score - y.score : Long.compare(x.time, y.time));
		return rows;
	}

	private void leaderboard(String user, int start, int count, String board, DataOutputStream out) throws IOException
	{
		if (start < 0 || count < 1 || count > MAX_PAGE || (board.length() > 0 && tier(board, BOARD) < 0))
		{
			out.writeInt(-1);
			return;
		}
		List<Score> rows = rows(board);
		int mine = 0;
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).user.equals(user))
				mine = i + 1;
		int end = Math.min(rows.size(), start + count);
		out.writeInt(1);
		out.writeUTF(board);
		out.writeInt(start);
		// the caller's rank (0: none) comes first, then the number of rows on the board
		out.writeInt(mine);
		out.writeInt(rows.size());
		out.writeInt(Math.max(0, end - start));
		for (int i = start; i < end; i++)
		{
			Score s = rows.get(i);
			out.writeInt(i + 1);
			out.writeUTF(names.get(s.user));
			out.writeInt(s.score);
			out.writeUTF(s.extra);
		}
	}

	/**
	 * Stores the content under a new id: 1 and the id, or -51 too large, -52 refused (empty, or
	 * too many from this user in the category), -53 unknown category, -54 no "time" metadata.
	 */
	public synchronized int upload(String user, String category, String title, String description, int type, Map<String, String> meta, byte[] data, String[] msg)
	{
		Content c = new Content();
		c.category = category;
		c.title = title;
		c.description = description;
		c.type = type;
		c.meta = meta;
		c.data = data;
		int uploads = 0;
		for (Content o : contents.values())
			if (o.user.equals(user) && o.category.equals(c.category))
				uploads++;
		if (tier(c.category, GHOSTS) < 0)
		{
			msg[0] = "There is no category " + c.category + ".";
			return -53;
		}
		if (c.data.length > MAX_UPLOAD)
		{
			msg[0] = "The upload is larger than " + MAX_UPLOAD + " bytes.";
			return -51;
		}
		if (c.data.length == 0 || uploads >= MAX_UPLOADS)
		{
			msg[0] = c.data.length == 0 ? "The upload is empty." : "You have uploaded " + MAX_UPLOADS + " ghosts here already.";
			return -52;
		}
		if (c.meta == null || c.meta.get("time") == null || number(c.meta.get("time")) == null)
		{
			msg[0] = "The metadata has no time.";
			return -54;
		}
		c.user = user;
		c.time = System.currentTimeMillis();
		c.id = nextContentId++;
		contents.put(c.id, c);
		msg[0] = String.valueOf(c.id);
		return 1;
	}

	public synchronized Content content(int id)
	{
		return contents.get(id);
	}

	private void download(String user, String id, DataOutputStream out) throws IOException
	{
		Integer n = number(id);
		Content c = n == null ? null : contents.get(n);
		if (c == null)
		{
			out.writeInt(-1);
			return;
		}
		c.downloads++;
		stats(user).downloads++;
		out.writeInt(1);
		out.writeInt(c.id);
		out.writeUTF(c.category);
		out.writeUTF(c.title);
		out.writeUTF(c.description);
		out.writeInt(c.type);
		out.writeLong(c.time);
		out.writeInt(c.downloads);
		out.writeLong(c.data.length);
		out.writeInt(c.meta.size());
		for (Map.Entry<String, String> e : c.meta.entrySet())
		{
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue());
		}
		out.writeInt(c.data.length);
		out.write(c.data);
	}

	/** The other games of the catalogue, best rated first, then the most played. */
	synchronized List<String> recommend(int game)
	{
		List<Integer> ids = new ArrayList<Integer>(catalogue.keySet());
		ids.remove(Integer.valueOf(game));
		Collections.sort(ids, (a, b) -> {
			int c = Double.compare(average(b), average(a));
			return c != 0 ? c : Integer.compare(played(b), played(a));
		});
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ids.size() && i < MAX_RECOMMENDED; i++)
			titles.add(catalogue.get(ids.get(i)));
		return titles;
	}

	public synchronized int rating(int game, String user)
	{
		Integer v = votes(game).get(user);
		return v == null ? 0 : v.intValue();
	}

	private double average(int game)
	{
		Map<String, Integer> v = votes(game);
		double sum = 0;
		for (Integer i : v.values())
			sum += i;
		return v.isEmpty() ? 0 : sum / v.size();
	}

	private int played(int game)
	{
		Set<String> s = players.get(game);
		return s == null ? 0 : s.size();
	}

	synchronized Map<String, String> userStats(String user)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		Stats s = stats(user);
		m.put("gamesPlayed", String.valueOf(s.submits));
		m.put("notCompleted", String.valueOf(Math.max(0, s.downloads - s.submits)));
		if (s.submits == 0)
			return m;
		m.put("avgScore", String.valueOf(s.sum / s.submits));
		m.put("lastPlay", String.valueOf(s.lastPlay));
		int bestRank = 0;
		int high = 0;
		for (String board : boards.keySet())
		{
			List<Score> rows = rows(board);
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i).user.equals(user))
				{
					if (bestRank == 0 || i + 1 < bestRank)
						bestRank = i + 1;
					if (high == 0 || rows.get(i).score < high)
						high = rows.get(i).score;
				}
		}
		m.put("bestRank", String.valueOf(bestRank));
		m.put("highScore", String.valueOf(high));
		return m;
	}

	/** 1..9 for PREFIX1..PREFIX9, else -1. */
	private static int tier(String key, String prefix)
	{
		if (!key.startsWith(prefix))
			return -1;
		Integer n = number(key.substring(prefix.length()));
		return n != null && n >= 1 && n <= TIERS && key.length() == prefix.length() + 1 ? n : -1;
	}

	private static Integer number(String s)
	{
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
