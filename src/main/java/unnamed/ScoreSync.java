/*
 * Runs online requests for names, scores, ratings, recommendations, user stats, uploads and
 * downloads, each on a new worker thread. A start method fills the shared request fields
 * (requestType, requestValue, requestKey, entryExtras, payload) and starts a thread, and run()
 * switches on requestType. Results come back through dataRequestReady and failed, which the game
 * polls through isWaiting and isTimedOut. readAppProperties sets communityType, ready,
 * canSubmitScore and canLoadScores, which gate later requests. stop() makes startThread start
 * nothing, and most finish helpers then drop worker results.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class ScoreSync implements Runnable {

    /**
     * Screen whose profile, fonts, texts and screenTime the requests read and write.
     */
    private GameScreen game;

	/**
	 * Compared with the OPERATORCOMMUNITY property in readAppProperties: IPC gives communityType
	 * 1, SPR gives 2 and CNG gives 3.
	 */
	private static String ipcCode = "IPC";
	private static String sprCode = "SPR";
	private static String cngCode = "CNG";

	boolean nameLoaded;
	/**
	 * Set true by a worker once a result can be used; together with failed it forms the state that
	 * isWaiting reports.
	 */
	volatile boolean dataRequestReady;
	/**
	 * Selects the branch in run(): 0 registers a name, 1 submits a score, 2 rates, 3 loads scores,
	 * 4 recommends, 5 reads stats, 6 reads the nickname, 7 uploads and 8 downloads.
	 */
	volatile int requestType;
	/**
	 * Holds the score for a submit, the rating for a rating request, or the first row asked for in
	 * a load.
	 */
	private volatile int requestValue;
	String serverMessage = new String();

	boolean canSubmitScore;
	boolean canLoadScores;
	boolean stopped;
	/**
	 * Rows asked for per load, set to 10 so that it matches the length of the result arrays.
	 */
	private int loadCount;
	private String authToken;
	boolean ready;
	boolean nameChecked;
	boolean namePromptPending;
	String nickname;
	String statusMessage;
	String responseText;
	/**
	 * 1, 2 or 3 from the community property, -99 for an unknown code, and 0 until
	 * readAppProperties runs.
	 */
	int communityType;
	/**
	 * Makes refreshNickname query the server at most once for each instance.
	 */
	private boolean nicknameRefreshed;

	String[] ghostDataKeys = null;
	String[] leaderboardKeys = null;

	/**
	 * Guards allocArrays and clearArrays so the arrays are created and dropped only once each way.
	 */
	private boolean arraysAllocated;
	/**
	 * Rank per row of a loaded page; rows past the received count get row + 1.
	 */
	int[] ranks;
	long[] times;
	String[] names;
	boolean failed;
	boolean ratingPending;

	/**
	 * Rows actually received in the last load, never more than loadCount.
	 */
	int loadedCount;
	int playerRank;

	/**
	 * Snapshot of game.screenTime taken when a request starts; isTimedOut measures from it.
	 */
	private int requestStartTime;

	/**
	 * In a load, the extra text per row; in a submit, index 0 holds the extra text; in an upload,
	 * indexes 0 and 1 hold the metadata key and value.
	 */
	String[] entryExtras;


	private int capacity = 0;

	String lastKey;

	/**
	 * Board name for loads and submits, or the category for uploads; null asks for the default.
	 */
	private String requestKey;

	/**
	 * Used by readAppProperties when the required properties are missing or demo mode is on.
	 */
	private void abort() {
		this.stop();
		this.ready = false;
	}

	/**
	 * Builds the key names now; the result arrays stay null until a load, submit or upload
	 * allocates them.
	 */
	public ScoreSync(GameScreen game) {
		super();

		this.nicknameRefreshed = false;

		statusMessage = new String();
		responseText = new String();

		this.arraysAllocated = false;
		entryExtras = null;

		ranks = null;
		times = null;
		names = null;

		this.game = game;
		this.initKeys();
	}

	/**
	 * Maps 0 to 4 onto a language code, with English for any other value, and reinitialises
	 * ServerClient with it.
	 */
	final void setLanguage(int language) {

		String code;

		switch (language) {
		case 0:
			code = "en";
			break;
		case 1:
			code = "fr";
			break;
		case 2:
			code = "it";
			break;
		case 3:
			code = "de";
			break;
		case 4:
			code = "es";
			break;
		default:
			code = "en";
			break;
		}

		ServerClient.init(GameScreen.midlet, code);
	}

	/**
	 * Keys are numbered from 1, so index 0 holds "GHOSTDATAS1" and "LEADERBOARDS1", and index 8
	 * holds "GHOSTDATAS9".
	 */
	private void initKeys() {

		ghostDataKeys = new String[9];
		leaderboardKeys = new String[9];

		int i;
		for (i = 0; i < 9; i++) {
			ghostDataKeys[i] = new StringBuffer().append("GHOSTDATAS").append(i + 1).toString();
			leaderboardKeys[i] = new StringBuffer().append("LEADERBOARDS").append(i + 1).toString();
		}
	}

	void markFailed() {

		this.failed = true;
		this.dataRequestReady = false;
	}

	boolean isNickname(String nickname) {
		return nickname.equals(this.nickname);
	}

	/**
	 * Once a name is loaded this returns true without contacting the server. Otherwise it
	 * registers name on a new thread (requestType 0).
	 */
	boolean startRegisterName(String name, String token) {

		if (stopped)
			return false;

		else {

			if (this.nameLoaded)
				return true;

			// The flags are reset before the token check, so a missing token returns false with
			// both flags cleared.
			this.failed = false;
			this.dataRequestReady = false;
			// Communities 2 and 3 need a token; the worker sends it only for them.
			if (this.communityType == 2 || this.communityType == 3) {
				if (token == null)
					return false;
				this.authToken = new String(token);
			}

			this.nickname = new String(name);

			try {
				
				// Set before the thread starts so run() sees it. The worker for type 0 reports
				// through game.setServerReply and nameLoaded, not through dataRequestReady or
				// failed.
				requestType = 0;
				
				new Thread(this).start();
				return true;

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Runs on the calling thread; when the profile has no name, fetchNickname blocks on the
	 * network here.
	 */
	void loadNickname() {

		if (stopped)
			return;

		else {

			boolean bHasName = false;
			int i;

			this.nameChecked = true;

			// The profile name holds 15 chars; it counts as present if any char is non-zero, and
			// zero chars are skipped when the nickname is built.
			for (i = 0; i < 15; i++) {
				if (this.game.profile.name[i]!= 0) {
					bHasName = true;
					break;
				}
			}

			if (bHasName) {

				this.nickname = new String();

				for (i = 0; i < 15; i++) {

					if (this.game.profile.name[i] != 0)
						this.nickname = new StringBuffer().append(this.nickname).append(this.game.profile.name[i]).toString();
				}

				this.nameLoaded = true;

			}

			else {

				this.nameLoaded = false;
				this.dataRequestReady = false;

				// A null result, which comes from an exception or an unexpected result code,
				// leaves nameLoaded false, as does the case where the server reports -40.
				String name = this.fetchNickname();
				this.nickname = name;

				if (name != null && name != "") {
					this.nameLoaded = true;
				} else {
					this.nameLoaded = false;
				}
			}
		}
	}

	boolean isNameReady() {
		return nameLoaded;
	}

	/**
	 * startThread checks stopped, and finishLoad, finishFetch and finishStats return early, so
	 * requests after this start nothing and late worker results are dropped.
	 */
	final void stop() {
		this.nameLoaded = false;
		this.stopped = true;
	}

	/**
	 * Drops the arrays so the next allocArrays creates fresh ones; a load worker that is still
	 * running keeps writing into the arrays it copied into locals.
	 */
	final void clearArrays() {

		if (!this.arraysAllocated)
			return;

		else {

			int i = 0;

			if (this.names != null) {

				for (i = 0; i < 10; i++)
					this.names[i] = null;

				this.names = null;

			}

			this.capacity = 0;

			if (this.ranks != null) {
				this.ranks = null;

			}

			if (this.times != null) {
				this.times = null;

			}
			
			if (this.entryExtras != null) {

				for (i = 0; i < 10; i++) {
					this.entryExtras[i] = null;
				}

				this.entryExtras = null;
			}

			this.arraysAllocated = false;

		}
	}

	/**
	 * Creates 10 slots of each kind, with names and extras starting as empty strings; does nothing
	 * if they already exist.
	 */
	private void allocArrays() {

		if (this.arraysAllocated)
			return;

		ranks = new int[10];
		times = new long[10];
		names = new String[10];
		entryExtras = new String[10];

		for (int i = 0; i < 10; i++) {
			names[i] = new String();
			entryExtras[i] = new String();
		}

		capacity = 10;

		this.arraysAllocated = true;

	}

	/**
	 * resetTimer is not passed on; this always loads from row 0 of the default board.
	 */
	final boolean startLoadDefault(boolean resetTimer) {
		return startLoad(false, null, 0);
	}

	final boolean startLoadNamed(boolean resetTimer, String key) {
		return startLoad(resetTimer, key, 0);
	}

	/**
	 * resetTimer plays no part in the request that is sent; offset is the first row asked for.
	 */
	final boolean startLoad(boolean resetTimer, String key,
			int offset) {

		// Runs before the stopped check, so even a stopped instance ends this call with null
		// arrays.
		clearArrays();

		if (stopped)
			return false;

		else {

			allocArrays();

			this.recordStartTime();
			this.dataRequestReady = false;
			this.failed = false;

			// Loading needs bit 2 of the UNITYDEPLOYED mask; without it the call fails at once
			// with failed true, so isWaiting turns false.
			if (!canLoadScores) {
				dataRequestReady = false;
				this.failed = true;
				return false;
			}

			this.requestType = 3;
			this.loadCount = 10;
			this.requestValue = offset;

			if (key != null)
				this.requestKey = key;
			else
				this.requestKey = null;

			this.startThread();
			return true;

		}
	}

	/**
	 * The timeout window starts before the stopped check, so it is reset even when no request is
	 * sent.
	 */
	boolean startRecommend() {

		this.recordStartTime();

		if (stopped) {
			return false;
		}

		else {

			this.failed = false;
			this.dataRequestReady = false;
			this.requestType = 4;

			this.startThread();
			return true;

		}
	}

	void startUserStats() {

		this.recordStartTime();

		if (stopped)
			;

		else {

			this.requestValue = 0;
			this.requestType = 5;
			this.dataRequestReady = false;
			this.failed = false;

			this.startThread();

		}

	}

	/**
	 * The flags and requestType are set before the stopped check; when stopped, no thread starts
	 * and isWaiting stays true.
	 */
	void startUpload(String category, byte[] bytes, String sKey,
			String sValue) {

		this.dataRequestReady = false;
		this.failed = false;
		this.requestType = 7;

		if (stopped)
			;

		else {

			allocArrays();

			requestKey = category;
			// The bytes are kept by reference until clearPayload or a download replaces them; the
			// key and value become the only metadata pair.
			payload = bytes;
			entryExtras[0] = sKey;
			entryExtras[1] = sValue;
			this.startThread();

		}
	}

	/**
	 * No stopped check here: startThread refuses to start a thread when stopped, leaving both
	 * flags false.
	 */
	void startDownload(String contentID) {

		this.requestType = 8;
		this.failed = false;
		this.dataRequestReady = false;
		this.contentId = new String(contentID).trim();
		this.startThread();
		return;
	}

	final boolean submitScoreOnly(int score) {
		return this.submitScore(score, null, null);
	}

	/**
	 * Arrays are allocated first because the worker reads entryExtras[0].
	 */
	final boolean submitScore(int score, String board, String extra) {

		this.allocArrays();
		this.recordStartTime();

		if (stopped)
			return false;
		else {

			this.dataRequestReady = false;
			this.failed = false;

			// Submitting needs bit 1 of the UNITYDEPLOYED mask; refusal returns false without
			// setting failed.
			if (!this.canSubmitScore) {
				return false;
			}

			this.requestValue = score;
			this.requestType = 1;

			if (board != null)
				this.requestKey = board;
			else
				this.requestKey = null;

			if (extra != null)
				this.entryExtras[0] = extra;
			else
				this.entryExtras[0] = null;

			this.startThread();
			return true;
		}

	}

	/**
	 * Only one rating may be in flight; the worker clears ratingPending unless it has been
	 * stopped.
	 */
	final boolean startRating(int rating) {

		this.recordStartTime();

		if (stopped) {
			return false;
		} else {

			if (this.ratingPending)
				return false;

			else {

				// Set before the thread starts, so a second call made before the worker finishes
				// returns false.
				this.ratingPending = true;
				this.failed = false;
				this.dataRequestReady = false;
				this.requestValue = rating;
				this.requestType = 2;

				this.startThread();
				return true;
			}
		}
	}

	final void saveNickname() {
		
		if (stopped) {
			
		}
		else {
			int i;
			int j;

			// Copies at most 15 chars: "BOB" writes indexes 0 to 2, and chars past the new length
			// keep their old values.
			char[] name = this.nickname.toCharArray();
			
			for (i = 0, j = name.length; i < 15 && j > i; i++) {
				this.game.profile.name[i] = name[i];
			}

			this.game.profile.erase();
		}
	}

    /**
     * Each request gets a new Thread running run(); an exception from start is only printed.
     */
    private void startThread() {

		if (stopped)
			return;
		else {

			try {

				Thread worker = new Thread(this);
				worker.start();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	boolean isSprCommunity() {

		if (this.communityType == 2)
			return true;
		else
			return false;
	}

	final boolean isCngCommunity() {

		if (this.communityType == 3)
			return true;
		else
			return false;

	}

	/**
	 * True while a request has neither produced a result nor failed.
	 */
	boolean isWaiting() {

		if (!this.dataRequestReady && !this.failed)
			return true;
		else
			return false;
	}

	private int recordStartTime() {
		this.requestStartTime = this.game.screenTime;
		return this.requestStartTime;
	}

	/**
	 * screenTime is compared against a window of 20000 of its own units. Successful loads and stats
	 * reset screenTime to 0.
	 */
	boolean isTimedOut() {

		// With a start at 1000, a screenTime of 21001 gives a difference of 20001 and so a
		// timeout; a ready result never times out.
		if (!this.dataRequestReady && this.game.screenTime - this.requestStartTime > 20000) {
			return true;
		} else {
			return false;
		}
	}

	// Cuts the text down and appends "..." until it fits between the x positions left and right.
	String fitText(String name, int left, int right) {

		int j = name.length();

		int width = this.game.bodyFont.measureWidth(name, 0, j);
		StringBuffer text = new StringBuffer();

		int ellipsisWidth = this.game.bodyFont.measureWidth("...", 0, 3);
		String currentName = new String(name);

		// The space available is right - left. With 100 available and "..." measuring 12, characters
		// are dropped until the text is at most 88 wide.
		if (width > right - left) {

			// Drops one char per pass and measures the shorter text again until it fits with the
			// "..." added.
			do {

				if (width + ellipsisWidth <= right - left)
					break;

				name = name.substring(0, j - 1);

				j = name.length();
				width = this.game.bodyFont.measureWidth(name, 0, j);
			}

			while (true);

			text = new StringBuffer().append(name).append("...");

			currentName = text.toString();
			return currentName;
		} else {
			return currentName;
		}
	}

	/**
	 * Only a success resets screenTime; a failure also zeroes loadedCount.
	 */
	private void finishLoad(boolean success) {

		if (stopped)
			return;

		else {

			if (!success) {
				this.failed = true;
				this.loadedCount = 0;
				this.dataRequestReady = false;
			} else {
				this.dataRequestReady = true;
				this.game.screenTime = 0;
			}

		}
	}

	/**
	 * Always marks the data ready, even when stopped; failed tells whether it worked.
	 */
	private void finishWithResult(boolean success) {
		this.failed = !success;
		this.dataRequestReady = true;
	}

	/**
	 * Converts the server text with toGameChars, stores it as the nickname and writes up to 15 of
	 * its chars into the profile name.
	 */
	private void applyNickname(String sServerResponse) {

		if (sServerResponse == null)
			this.nameLoaded = false;

		else {

			this.nameLoaded = true;
			String name = this.game.toGameChars(sServerResponse);

			if ((name != this.nickname) ) {

				this.nickname = name;
				int j;

				for (j = 0; j < 15 && j < this.nickname.length(); j++) {
					this.game.profile.name[j] = this.nickname.charAt(j);
				}

				this.game.profile.erase();

			}
		}
	}

	/**
	 * A failure leaves the data not ready; a null response with no failure marks both ready and
	 * failed and clears serverMessage.
	 */
	private void finishFetch(boolean failed, String response) {

		if (stopped)
			return;

		if (failed) {
			this.dataRequestReady = false;
			this.failed = true;

		} else {
			if (response != null) {

				this.dataRequestReady = true;
				this.serverMessage = this.game.toGameChars(response);

			} else {

				this.failed = true;
				this.dataRequestReady = true;
				this.serverMessage = null;

			}

		}
	}

	/**
	 * success and failed are separate: (false, false) still marks the data ready, but does not
	 * reset screenTime.
	 */
	private void finishStats(boolean success, boolean failed) {

		if (this.stopped) {
			return;
		}

		else {
			if (failed) {

				this.failed = true;
			} else if (success) {
				this.dataRequestReady = true;
				this.game.screenTime = 0;
			} else {

				this.dataRequestReady = true;
			}

		}
	}

	/**
	 * Holds the upload source for type 7 and the downloaded bytes for type 8.
	 */
	byte[] payload;
	String contentId;
	int raceTime;
	int raceCar;


	/**
	 * Lets the upload or download bytes be collected once the caller is done with them.
	 */
	final void clearPayload () {
		if (payload!=null) {
			payload=null;
		}
	}

	
	/**
	* <p>Reads the app properties as specified in the .jad file and acts accordingly.</p>   
	*/	
	public final void readAppProperties() {

		String deployed;

		System.out.println("yyyyyyyyyyyyyyyyyyyyy");
		// Read as a decimal bitmask: bit 1 allows submitting and bit 2 allows loading.
		deployed = GameScreen.midlet.getAppProperty("UNITYDEPLOYED");
		boolean bDemoMode = false;

		// Demo mode "Y" takes the abort path below, whatever the community is.
		if (GameScreen.midlet.getAppProperty("UNITYDEMOMODE") != null
				&& GameScreen.midlet
						.getAppProperty("UNITYDEMOMODE").equals("Y"))
			bDemoMode = true;

		if (GameScreen.midlet
				.getAppProperty("OPERATORCOMMUNITY") != null) {

			String sCommunity = GameScreen.midlet
					.getAppProperty("OPERATORCOMMUNITY");

			if (sCommunity != null) {

				if (sCommunity.equals(ScoreSync.sprCode))
					this.communityType = 2;
				else if (sCommunity.equals(cngCode))
					this.communityType = 3;
				else if (sCommunity.equals(ipcCode))
					this.communityType = 1;
				else
					this.communityType = -99;

			}

			// An unknown community stops all later requests; a known one marks the client ready
			// and sets up ServerClient in English.
			if (!isCngCommunity()
					&& !(this.communityType == 1 ? true : false)
					&& !isSprCommunity()) {

				this.stop();
				this.ready = false;

			}

			else {
				this.ready = true;

				ServerClient.init(GameScreen.midlet, "en");
			}

		}

		else {

			this.abort();
		}

		// Example: "3" allows both, "2" only loading. A value that does not parse sets ready false
		// and leaves both permissions as they were, which is false by default.
		if (deployed != null && bDemoMode == false) {

			try {
				System.out.println("e");
				int mask = Integer.parseInt(deployed);

				this.canSubmitScore = false;
				this.canLoadScores = false;

				if ((mask & 1) > 0)
					this.canSubmitScore = true;

				if ((mask & 2) > 0)
					this.canLoadScores = true;

			} catch (NumberFormatException exception) {
				this.ready = false;

			}

			return;
		}

		else {
			this.abort();

		}

	}	
	
    
    /**
     * Before the requested work, any cached high score (flag 1) is posted again, and the flag is
     * cleared when the post returns a positive result. Any exception is printed and ends the
     * worker.
     */
    public void run() {
        
    	try {

	        System.out.println("checkCachedHighscore()");
	        System.out.println("m_g.m_profile.m_iCachedHighscoreToPost = " + game.profile.cachedHighscore);
            
            if (game.profile.cachedHighscore == 1 ) {
                if ( ServerApi.postCachedScore( 0, null, null, new StringBuffer() ) > 0 ) {
                    game.profile.cachedHighscore = 0 ;
                }
            }            
	
	        int resultCode;
	        String statusString = null;
	        DataInputStream stream = null;
		
			switch (requestType) {
			
			case 0:
				{
					String nickname = this.nickname;
					String authToken = this.authToken;
					StringBuffer responseBuffer = new StringBuffer();
					resultCode = 0;
                 		
               		// The name is trimmed before sending; the token goes only to communities 2 and
               		// 3.
               		nickname = nickname.trim();
               		if ( isCngCommunity() || isSprCommunity() ) {
						resultCode = ServerApi.registerName( nickname, authToken, responseBuffer );
               		}
               		else {
						resultCode = ServerApi.registerName( nickname, null, responseBuffer );
               		}

					// A result of zero or less passes the server text to the game as an error; a
					// positive one also stores the trimmed nickname.
					if (resultCode <= 0) {
						String msg = new String(responseBuffer.toString());
						game.setServerReply(msg, true);
						
					} else {
						
						statusString = responseBuffer.toString();
						game.setServerReply(statusString, false);
						this.nickname = nickname;
						this.nameLoaded = true;
					}

					break;
				}
				
				
				case 6:
				{
					this.dataRequestReady = false;
					System.out.println("-------. DataRequestReady = false; 2569");
					
					StringBuffer replyBuffer = new StringBuffer();
					int profileStatus = 0;

					profileStatus = ServerApi.readProfileValue("nickname",
							replyBuffer);

					// Marked ready whether or not the read succeeded; applyNickname records a
					// failed read as nameLoaded false.
					this.dataRequestReady = true;
					System.out.println("-------. DataRequestReady = true; 2582");

					if (profileStatus > 0) {
						this.applyNickname(replyBuffer.toString());
					} else {
						this.applyNickname(null);

					}

					break;
				}			
				
				
				case 1:
				{
					StringBuffer replyBuffer = new StringBuffer();
					
					// entryExtras must exist here, which submitScore ensures by allocating the
					// arrays.
					resultCode = ServerApi.submitScoreAt( this.requestValue, this.requestKey, this.entryExtras[0], replyBuffer );

					statusString = replyBuffer.toString();

					// When stopped, the reply is ignored and the flags stay as they are.
					if (!this.stopped) {
						
						String decodedStatus = statusString;
						statusString = null;
						
						if (decodedStatus != null) {
							decodedStatus = this.game.toGameChars(decodedStatus);
							this.responseText = decodedStatus;
						}
						
						
						// A negative result sets the cached flag, so the next run() posts the
						// score again.
						if (resultCode < 0) {
							this.failed = true;
							this.dataRequestReady = false;
							this.game.profile.cachedHighscore = 1 ;
                            this.game.profile.erase();
						}

						else {
							this.dataRequestReady = true;
							
							// A success that was a repost clears the cached flag; a fresh success
							// wraps the reply text for display, starting at the top with 6 lines
							// visible.
							if ( this.game.profile.cachedHighscore == 1 ) {
	                            this.game.profile.cachedHighscore = 0 ;
	                            this.game.profile.erase();                        
	                        }
							else {
								this.game.textLineCount = this.game.bodyFont.countWrappedLines(decodedStatus, 0, decodedStatus.length(),
										this.game.screenWidth - 5, (this.game.screenHeight >> 1) + 15, 1, 0);
								this.game.textScroll = 0;
								this.game.textVisibleLines = 6;
							}

						}
					}

					break;
				}
				
				
				case 2:
				{

					int rating = ServerApi.rateGame( this.requestValue, null);

					if (!this.stopped) {
						
						// Cleared before the result is checked, so a rejected rating can be tried
						// again.
						this.ratingPending = false;

						// The returned rating is accepted only if it equals the value requested.
						if (rating == this.requestValue) {

							String	statusMsg = new String("");						
							TextLoader texts = this.game.strings;
						
							// Community 1 has texts for ratings 1 to 5; the others have texts for
							// ratings 1 to 10. Any other rating leaves the message empty but still
							// marks the data ready.
							if (this.communityType == 1) {

								// Example: rating 3 in community 1 shows texts[318], and rating 3
								// elsewhere shows texts[357].
								switch (rating) {

								case 1:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[316]).toString();
									break;
								case 2:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[317]).toString();
									break;
								case 3:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[318]).toString();
									break;
								case 4:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[319]).toString();
									break;
								case 5:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[320]).toString();
									break;
								}

							} else {

								switch (rating) {

								case 1:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[355]).toString();
									break;
								case 2:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[356]).toString();
									break;
								case 3:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[357]).toString();
									break;
								case 4:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[358]).toString();
									break;
								case 5:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[359]).toString();
									break;
								case 6:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[360]).toString();
									break;
								case 7:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[361]).toString();
									break;
								case 8:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[362]).toString();
									break;
								case 9:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[363]).toString();
									break;
								case 10:
									statusMsg = new StringBuffer().append(statusMsg).append(texts.texts[364]).toString();
									break;
								}

							}

							this.dataRequestReady = true;
							this.statusMessage = statusMsg;
						}

						else {
							this.failed = true;
						}

					}
					break;
				}
				
				
				case 3:
				{
					// The worker fills the arrays it started with; a later load replaces the fields.
					int[] ranks = this.ranks;
					long[] times = this.times;
					String[] names = this.names;
					String[] entryExtras = this.entryExtras;
					// Runs the one-time nickname query before the page request.
					this.refreshNickname();
					this.dataRequestReady = false;

					// Asks for loadCount rows from row requestValue on the board requestKey; null
					// means the request failed.
					DataInputStream packed = ServerApi.openScoreList(requestValue,
							loadCount, requestKey);

					boolean failed = false;

					if (packed != null) {

						int iNumThisPage = 0;

						ResourceIndex unpacker = new ResourceIndex();						
						int i = unpacker.load(packed);

						// A negative load result leaves 0 rows, yet the load still counts as a
						// success with every row blank.
						if (i > -1) {
							iNumThisPage = unpacker.count;
							if (iNumThisPage > loadCount)
								iNumThisPage = loadCount;
						}

						loadedCount = iNumThisPage;
						playerRank = unpacker.playerRank;

						int row = 0;
						// Every one of the loadCount rows is written: with 4 rows received, rows 4
						// to 9 get a null name, time 0 and ranks 5 to 10.
						for (row = 0; row < loadCount; row++) {
							if (row < iNumThisPage) {
								ranks[row] = unpacker.ranks[row];
								times[row] = unpacker.scores[row];

								if (unpacker.names[row] != null)
									names[row] = unpacker.names[row];
								else
									names[row] = null;

								entryExtras[row] = unpacker.extras[row];
							} else {
								names[row] = null;
								times[row] = 0;
								ranks[row] = row + 1;
							}
						}
					} else
						failed = true;
					// closeQuietly skips null arguments, so this is safe to call when the request
					// failed.
					closeQuietly(null, null, packed);

					if (!failed) {
						finishLoad(true);

					} else {
						finishLoad(false);

					}

				}
				break;
				
				
				case 4:
				{
					DataOutputStream post = null;
					HttpConnection connection = null;
					DataInputStream reply = null;

					try {
						connection = ServerClient.openConnection();
						post = ServerClient.openPostStream(connection, 1);
						// The reply starts with a status int; when it is positive, a count follows
						// and then that many UTF titles, joined with commas, for example "A,B,C".
						post.writeUTF("M7RecommendGame");
						reply = ServerClient.readResponse(connection);
						resultCode = reply.readInt();

						if (resultCode > 0) {

							resultCode = reply.readInt();

							String sGameTitles = new String();
							int i = 0;
							for (i = 0; i < resultCode; i++) {

								sGameTitles = new StringBuffer().append( sGameTitles).append( reply.readUTF()).toString();

								if (i + 1 < resultCode)
									sGameTitles = new StringBuffer().append( sGameTitles).append( ",").toString();
							}

							// A count of 0 reports ready and failed with no message; a status of
							// zero or less calls no finish method.
							if (resultCode == 0)
								this.finishFetch(false, null);
							else
								this.finishFetch( false, sGameTitles );

						}

						// The finally block still closes the streams and the connection before the
						// switch is left.
						break;
					} catch (Exception exception) {

						// Any I/O error marks the request failed without making data ready.
						this.finishFetch(true, null);
						return;
					} finally {
						closeQuietly(connection, post, reply);
					}
				}
				
				
				case 5:
				{
					DataOutputStream post = null;
					HttpConnection connection = null;
					DataInputStream reply = null;
					try {
						connection = ServerClient.openConnection();
						post = ServerClient.openPostStream(connection, 1);

						// The empty second string is sent as the request's argument.
						post.writeUTF("M7GetUserStats");
						post.writeUTF("");
						reply = ServerClient.readResponse(connection);
						resultCode = reply.readInt();

						if (resultCode > 0) {

							resultCode = reply.readInt();

							Hashtable stats = new Hashtable();

							int i;

							// Reads count key and value pairs; a repeated key keeps its last
							// value.
							for (i = 0; i < resultCode; i++) {
								String key = reply.readUTF();
								stats.put(key, reply.readUTF());
							}

							if (stats.size() == 0) {
								this.finishStats(false, false);
							} else {

								String value = null;

								if (stats.get("avgScore") != null)
									value = String.valueOf(stats.get("avgScore"));

								if (stats.get("bestRank") != null)
									value = String.valueOf(stats.get("bestRank"));

								if (stats.get("gamesPlayed") != null)
									value = String.valueOf(stats
											.get("gamesPlayed"));

								if (stats.get("notCompleted") != null)
									value = String.valueOf(stats
											.get("notCompleted"));

								if (stats.get("lastPlay") != null)
									value = String.valueOf(stats.get("lastPlay"));

								if (stats.get("highScore") != null)
									value = String.valueOf(stats.get("highScore"));
							}
							
							// Reached after either branch above, so a non-empty reply ends with
							// the data ready and screenTime reset.
							this.finishStats(true, false);
						}

					} catch (Exception ex) {

						this.finishStats(false, true);
						return;
					} finally {
						closeQuietly(connection, post, reply);
					}

				}			
				break;
				
				
				case 7:
				{
					// Hashtable rejects null keys and values, so a null key or value from
					// startUpload throws here, and the outer catch only prints it.
					Hashtable metadata = new Hashtable();
					metadata.put(entryExtras[0], entryExtras[1]);

					StringBuffer idBuffer = new StringBuffer();
					resultCode = ServerApi.uploadContent(requestKey, "Upload Test", "This is a test", 0, metadata, payload, idBuffer);
					contentId = idBuffer.toString().trim();
					failed = resultCode <= 0;
					// Marked ready whatever the result; failed tells a rejection, and the buffer
					// then holds the server's reason.
					dataRequestReady = true;

					if (resultCode <= 0) {
						String msg = "Upload failed for some reason.";
						// The codes from -50 to -54 only choose the printed message; other
						// failures keep the general text.
						if (resultCode == -50)
							msg = "Upload failed due to unknown internal server error.";
						else if (resultCode == -51)
							msg = "Upload data size is larger than the limit configured on the server.";
						else if (resultCode == -52)
							msg = "Content was rejected as a result of whatever rules have been configured for accepting content e.g. max uploads per user. Note nothing is wrong with the upload itself.";
						else if (resultCode == -53)
							msg = "The category specified for upload was not found on the server.";
						else if (resultCode == -54)
							msg = "Content metadata is missing a key-value pair expected by the server.";

						System.out.println(new StringBuffer()
								.append("result: ").append(resultCode)
								.append("..msg: ").append(msg).toString());

					}

					else
						System.out.println("omfg content uploaded!!");

				}			
				break;
				
				
				case 8:
				{
					DataInputStream reply = null;
					SaveDataReader unpacker = null;

					stream = null;
					unpacker = new SaveDataReader();
					// A null stream or a header with no data length both report failure.
					stream = ServerApi.downloadContent(1, contentId, 0, 0, "");

					if (stream == null) {
						this.finishWithResult(false);

					}

					else if ((reply = unpacker.readHeader(stream)) == null
							|| unpacker.dataLength <= 0) {
						this.finishWithResult(false);

					}

					else {

						// The header's dataLength field is the number of payload bytes to read.
						this.payload = readBytes(reply, unpacker.dataLength);
						this.finishWithResult(true);
					}
					// Closes the stream returned by downloadContent.
					closeQuietly(null, null, stream);
				}
			
			}
        }
    
		catch (Exception e) {

			e.printStackTrace();
			System.out.println(e);

		}

    }
    
	/**
	 * Queries the server at most once per instance; a positive result replaces the nickname with
	 * its game-char form and writes it to the profile.
	 */
	private void refreshNickname() {

		if (nicknameRefreshed)
			return;

		nicknameRefreshed = true;

		StringBuffer sb = new StringBuffer();
		int rc;

		rc = ServerApi.readProfileValue("nickname", sb);

		if (rc > 0) {

			if (nickname != sb.toString()) {

				nickname = sb.toString();
				nickname = this.game.toGameChars(nickname);
				this.saveNickname();

			}
		}
	}	    
    
	/**
	 * A positive result gives the converted name and sets nameChecked; -40 gives "" and clears
	 * nameChecked; any other result gives null, as does an exception.
	 */
	private String fetchNickname() {
		
		try {
			
			String name = null;
			StringBuffer text = new StringBuffer();
			int rc = ServerApi.readProfileValue("nickname", text);

			if (rc > 0) {
				System.out.println(new StringBuffer().append("NAME = ").append(text.toString()).toString());

				this.nameChecked = true;
				name = text.toString();
				name = this.game.toGameChars(name);

			} else if (rc == -40) {
				this.nameChecked = false;
				name = "";
			}

				return name;
			
		} 
		catch (Exception e) {
			return null;
		} 
	}
	
	
	/**
	 * Reads exactly length bytes in chunks of at most 1024: 2500 bytes take reads of up to 1024,
	 * 1024 and 452. An early end of the stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Closes the post stream, then the reply, then the connection, skipping nulls and ignoring any
	 * exception so that each close is still attempted.
	 */
	private static void closeQuietly (HttpConnection connection, DataOutputStream post, DataInputStream reply) {
		if (post!=null) {
			try {
				post.close ();
			}
			catch (Exception ioe) {
			}
		}
		if (reply!=null) {
			try {
				reply.close ();
			}
			catch (Exception ioe) {
			}
		}
		if (connection!=null) {
			try {
				connection.close ();
			}
			catch (Exception ioe) {
			}
		}
	}

	
}
