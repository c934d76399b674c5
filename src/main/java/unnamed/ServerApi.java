package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The server commands ScoreSync sends, built on ServerClient. Each request is the ServerClient
 * header, a UTF command name and its arguments; each reply starts with an int status. Any failure
 * to connect or read gives -1 (or null for the stream commands).
 */
public final class ServerApi
{
	// The record store that keeps the score whose submit failed, for postCachedScore(), across restarts.
	private static final String CACHE_STORE = "cachedScore";

	/**
	 * Sends "M7RegisterName": UTF nick, UTF token ("" when null). The reply text goes into msg.
	 */
	public static int registerName(String nick, String token, StringBuffer msg)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7RegisterName");
			post.writeUTF(nick);
			post.writeUTF(token == null ? "" : token);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return -1;
		}
		return reply(c, post, msg);
	}

	/**
	 * Sends "M7GetProfileValue": UTF key. The value goes into out; -40 means the key is not set.
	 */
	public static int readProfileValue(String key, StringBuffer out)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7GetProfileValue");
			post.writeUTF(key);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return -1;
		}
		return reply(c, post, out);
	}

	/**
	 * Sends the score; a negative result keeps (score, board, extra) in the record store
	 * CACHE_STORE for postCachedScore().
	 */
	public static int submitScoreAt(int score, String board, String extra, StringBuffer out)
	{
		int status = sendScore(score, board, extra, out);
		if (status < 0)
		{
			RecordStore store = null;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream record = new DataOutputStream(bytes);
				record.writeInt(score);
				record.writeUTF(board == null ? "" : board);
				record.writeUTF(extra == null ? "" : extra);
				deleteCachedScore();
				store = RecordStore.openRecordStore(CACHE_STORE, true);
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				Profile.closeStore(store);
			}
		}
		return status;
	}

	/**
	 * Re-sends the kept score. The arguments are not used (the caller passes 0, null, null).
	 * Returns 1 when nothing is kept or the resend succeeds; then the kept score is removed.
	 */
	public static int postCachedScore(int score, String board, String extra, StringBuffer out)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(CACHE_STORE, false);
			DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			int status = sendScore(record.readInt(), record.readUTF(), record.readUTF(), out);
			if (status < 0)
				return status;
		}
		catch (Exception e)
		{
			// nothing kept; an open store could not be deleted below
			Profile.closeStore(store);
		}
		deleteCachedScore();
		return 1;
	}

	private static void deleteCachedScore()
	{
		try
		{
			RecordStore.deleteRecordStore(CACHE_STORE);
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Sends "M7SubmitScore": int score, UTF board, UTF extra ("" when null). The reply text goes
	 * into out.
	 */
	private static int sendScore(int score, String board, String extra, StringBuffer out)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7SubmitScore");
			post.writeInt(score);
			post.writeUTF(board == null ? "" : board);
			post.writeUTF(extra == null ? "" : extra);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return -1;
		}
		return reply(c, post, out);
	}

	/**
	 * Sends "M7RateGame": int value, UTF text ("" when null). The reply is the status alone.
	 */
	public static int rateGame(int value, String text)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7RateGame");
			post.writeInt(value);
			post.writeUTF(text == null ? "" : text);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return -1;
		}
		return reply(c, post, null);
	}

	/**
	 * Sends "M7GetLeaderboard": int start (the first row, 0-based), int count, UTF board ("" when
	 * null: the overall board). Returns the reply positioned after the status, for
	 * ResourceIndex.load(), or null. The reply holds UTF board, int start, int the caller's rank
	 * (0: none; ScoreSync keeps it as playerRank), int rows on the board,
	 * int n, n x {int rank, UTF name, int score, UTF extra}.
	 */
	public static DataInputStream openScoreList(int start, int count, String board)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7GetLeaderboard");
			post.writeInt(start);
			post.writeInt(count);
			post.writeUTF(board == null ? "" : board);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return null;
		}
		return replyStream(c, post);
	}

	/**
	 * Sends "M7UploadContent": UTF category, UTF title, UTF desc, int type, int m, m x (UTF key,
	 * UTF value), int length, the bytes. The reply text (the new id) goes into out.
	 */
	public static int uploadContent(String category, String title, String desc, int type, Hashtable meta, byte[] data, StringBuffer out)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7UploadContent");
			post.writeUTF(category);
			post.writeUTF(title);
			post.writeUTF(desc);
			post.writeInt(type);
			post.writeInt(meta.size());
			Enumeration keys = meta.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				post.writeUTF(key);
				post.writeUTF((String)meta.get(key));
			}
			post.writeInt(data.length);
			post.write(data);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return -1;
		}
		return reply(c, post, out);
	}

	/**
	 * Sends "M7DownloadContent": int mode, UTF id, int arg1, int arg2, UTF text. Returns the reply
	 * positioned after the status, for SaveDataReader.readHeader(), or null.
	 */
	public static DataInputStream downloadContent(int mode, String id, int arg1, int arg2, String text)
	{
		HttpConnection c = null;
		DataOutputStream post = null;
		try
		{
			c = ServerClient.openConnection();
			post = ServerClient.openPostStream(c, 1);
			post.writeUTF("M7DownloadContent");
			post.writeInt(mode);
			post.writeUTF(id);
			post.writeInt(arg1);
			post.writeInt(arg2);
			post.writeUTF(text);
		}
		catch (Exception e)
		{
			ServerClient.closeAll(null, post, c);
			return null;
		}
		return replyStream(c, post);
	}

	/**
	 * Reads the int status and, when out is not null, one UTF text appended to out. Closes
	 * everything.
	 */
	private static int reply(HttpConnection c, DataOutputStream post, StringBuffer out)
	{
		DataInputStream in = null;
		try
		{
			in = ServerClient.readResponse(c);
			int status = in.readInt();
			if (out != null)
				out.append(in.readUTF());
			return status;
		}
		catch (Exception e)
		{
			return -1;
		}
		finally
		{
			ServerClient.closeAll(in, post, c);
		}
	}

	/**
	 * Returns the reply after a positive status; the reader closes it. The connection stays open
	 * until then, because closing it drops the unread body.
	 */
	private static DataInputStream replyStream(HttpConnection c, DataOutputStream post)
	{
		DataInputStream in = null;
		try
		{
			in = ServerClient.readResponse(c);
			if (in.readInt() > 0)
				return in;
		}
		catch (Exception e)
		{
		}
		ServerClient.closeAll(in, post, c);
		return null;
	}
}
