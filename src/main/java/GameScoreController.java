/*
 * Keeps per-table high scores for the game and drives the screens that show them, in one of two
 * modes fixed by RecordStorage.onlineScores. Offline, each table holds one best row with a player
 * name, saved to the record store "ml". Online, the best rows and play counters are saved the same
 * way, and a worker thread posts requests to a web service for account creation, login, stats
 * reporting and leaderboards, chaining one request to the next through state[9]. Input callbacks
 * only record intent in the shared static arrays state and strings (state[19] for the next screen,
 * confirmRequested for OK), and update later builds that screen or runs the confirm handler.
 * applyPending hands control back to the script screen when a screen sets state[20], and init must
 * run before any other call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Everything except offlineMode is static, so all instances share the same tables, screens and
 * worker.
 */
public final class GameScoreController implements ScoreListener, Runnable {

    /**
     * Read once per instance. init, submitScore, update, applyPending, onCommand, onEnter and
     * onKeyPressed branch on it, and so does the record layout in loadState and saveState.
     */
    private boolean offlineMode = !RecordStorage.onlineScores;
    private static ScriptScreen scriptScreen;
    private static CommandRegistry commandRegistry;
    private static GameMIDlet midlet;
    private static Command[] commands;
    /**
     * Set by an OK command, by key 5 or FIRE online outside text input, and offline by those keys
     * only on the table list (45). The next update consumes and clears it, running the confirm
     * handler instead of advancing the script screen that frame.
     */
    private static boolean confirmRequested;
    /**
     * One row per table from midlet.getEntries(). Element 0 is the resource id of the table title
     * and each later element is the resource id of a column heading, so the column count is the
     * row width minus one.
     */
    private static int[][] entries;
    /**
     * Indexed [table][row][column] with two rows per table; row 0 holds the best result and row 1
     * takes the result it displaced. Online saves persist both rows and offline saves only row 0.
     * This class shows and reports only row 0.
     */
    private static int[][][] scores;
    /**
     * Indices as used here: 0 the table count and 1 the columns per table (online), 6 to 8 the
     * counters sent with reportStats, 9 the pending request action (0 for none), 12 the last reply
     * status, 13 the current table, 14 the resource id of the current input step, 15 the screen
     * after message screen 8, 17 where Back leads, 18 the screen showing, 19 the screen to build
     * next (0 for none), 20 the option handed back by applyPending, 21 and 22 the first and last
     * table fetched.
     */
    private static int[] state;
    /**
     * Indices as used here: 0 the trailing text of the leaderboard reply, 1 the player name, 2 and
     * 4 the texts entered at input steps 193 and 172, 3 the value returned by a successful login
     * (empty when there is none), 5 to 7 and 12 to 13 fixed request fields, 10 the error text of
     * the last reply, 11 the body of the next message screen.
     */
    private static String[] strings;
    /**
     * The thread whose request is current, or null. A thread that finds it no longer matches this
     * value drops its reply and stops looping, which is how cancel and a newer startWorker take
     * over.
     */
    private static Thread worker;
    /**
     * When true, message screen 8 offers only OK, so the message shown after a successful
     * createAccount has no Back command.
     */
    private static boolean accountCreated;
    /**
     * True shows only the locally kept tables. A successful leaderboard reply sets it false, which
     * adds the overall and account entries to the table list and switches buildDetailText to the
     * server rows.
     */
    private static boolean compactMode = true;
    /**
     * Gates the online rebuild in update. Input handlers and the worker set it, and
     * buildOnlineScreen clears it once it has run.
     */
    private static boolean needsRefresh = true;
    /**
     * Server rows as [table][row][cell], sized in run to state[0] + 1 tables, 6 rows and state[1]
     * + 2 cells. Cell 0 is printed before a dot, cell 1 before a colon, and the rest are score
     * cells. applyPending drops it again.
     */
    private static String[][][] leaderboard;
    /**
     * Per table of the reply: 0 the row count, 1 the cell count, 2 and 3 the two numbers filled
     * into string 183. The row at index state[0] belongs to the overall table.
     */
    private static int[][] leaderboardMeta;
    private static String[][] playerNames = null;
    /**
     * Reused buffer for the offline submitted row, one slot per column.
     */
    private static int[] submittedRow;
    /**
     * Offline result position. Each submit resets it to 2, and insertScore lowers it to 1 when the
     * row beats the best.
     */
    private static int insertPos;
    /**
     * True from an offline submit until buildScoreText has shown the result line once.
     */
    private static boolean rankPending;
    
    /**
     * Indexed by state[9] and appended to serviceUrl to name the request. Index 0 is the idle
     * value that ends the worker loop.
     */
    private static final String[] actionNames = {"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    private static final String serviceUrl;
    
    
    static {
        // Base address for all requests: the configured score server followed by the fixed service
        // path.
        serviceUrl = new StringBuffer().append(RecordStorage.scoreServerUrl).append("services/hybrid/").toString();
    }

    /**
     * Must run before any other method. It allocates the shared state arrays and then loads the
     * saved record, which offline is first created when the store has none.
     */
    public final void init(GameMIDlet game, ScriptScreen screen, CommandRegistry registry) {
        midlet = game;
        scriptScreen = screen;
        commandRegistry = registry;
        state = new int[23];
        strings = new String[15];
        // state[16] is passed to scriptScreen.setTarget when the screen is handed back in
        // applyPending.
        state[16] = 4;
        // No option waits for applyPending.
        state[20] = 0;
        if (offlineMode) {
            initOffline();
        } else {
            initOnline();
        }
    }

    /**
     * Returns 1 when the row becomes the new best of the table and 2 otherwise. The exception is
     * online with table -1, which only adds to the play counters and returns 1. Online example:
     * with a best of 300, a row starting 500 moves the old row into row 1, stores the new row as
     * row 0, saves and returns 1.
     */
    public final int submitScore(int table, int[] row, String name) {
        if (offlineMode) {
            // The offline result is worked out into insertPos. It starts at 2 and becomes 1 only
            // when insertScore places the row first.
            rankPending = true;
            insertPos = 2;
            for (int i = 0; i < row.length; i++) {
                // submittedRow is sized from the entry width in initOffline. A longer row would
                // overflow it, and a shorter row leaves old values in the tail.
                submittedRow[i] = row[i];
            }
            // insertScore and the result screens read the table from state[13], so it is set
            // before either of them runs.
            state[13] = table;
            // Only the first column decides, and a tie with the best is not a new best. Example:
            // with a best of 300, a submitted 300 keeps position 2 and goes to screen 44 without
            // storing the row.
            if (submittedRow[0] > scores[table][0][0]) {
                insertScore(submittedRow, strings[1]);
                // A new best is stored at once under the last name entered, and the name entry
                // (46) comes first; anything else goes straight to the result screen (44).
                state[19] = 46;
            } else {
                state[19] = 44;
            }
            return insertPos;
        }
        // Table -1 is not a table. Its first value is added to the total in state[8] and state[7]
        // counts the calls; both are sent with the next reportStats and cleared when it succeeds.
        if (table == -1) {
            state[8] += row[0];
            state[7]++;
            saveState();
            return 1;
        }
        // Runs once with i = 0. For each column, the inner loop copies the old best into row 1
        // before the new value is written into row 0.
        for (int i = 0; i < 1; i++) {
            if (row[0] > scores[table][i][0]) {
                // row must hold at least state[1] values, since every column is copied from it.
                for (int j = 0; j < state[1]; j++) {
                    for (int k = 1; k > i; k--) {
                        scores[table][k][j] = scores[table][k - 1][j];
                    }
                    scores[table][i][j] = row[j];
                }
                saveState();
                // state[13] is set only when the row is stored, so a result that is not a new best
                // leaves the current table unchanged.
                state[13] = table;
                return i + 1;
            }
        }
        // Not a new best, so nothing is stored or saved.
        return 2;
    }

    /**
     * Called each frame. It first applies a pending screen change, then a pending confirm, and
     * only when neither is pending lets the script screen advance.
     */
    public final void update(int elapsedMs, int nowMs) {
        if (offlineMode) {
            if (state[19] != 0) {
                // Offline rebuilds whenever a screen is pending. For a single table,
                // buildOfflineScreen may set state[19] to 42 itself, and the reset below clears
                // that as well.
                buildOfflineScreen();
                state[19] = 0;
            }
            if (confirmRequested) {
                onOfflineConfirm();
                confirmRequested = false;
                return;
            }
            scriptScreen.update(elapsedMs, nowMs);
            return;
        }
        // The build runs under the same lock the worker holds while applying a reply, so a reply's
        // screen and text are not read halfway through being set. needsRefresh holds the build
        // back until input or the worker has marked it.
        if (state[19] != 0 && needsRefresh) {
            synchronized (this) {
                buildOnlineScreen();
                state[19] = 0;
            }
        }
        // Confirm actions set confirmRequested from the input callbacks. They are handled here, on
        // the input path, instead of at the callback.
        if (confirmRequested) {
            onOnlineConfirm();
            confirmRequested = false;
            return;
        }
        scriptScreen.update(elapsedMs, nowMs);
    }

    /**
     * Once a screen has set state[20] (screens 1 and 2), hands control back to the script screen
     * and then clears it, so this happens once. Online, it also drops the leaderboard, the reply
     * texts and the registered commands before collecting garbage.
     */
    public final void applyPending() {
        if (offlineMode) {
            if (state[20] != 0) {
                scriptScreen.setTarget(2, state[16]);
                scriptScreen.selectOption(state[20]);
                state[20] = 0;
                return;
            }
        } else if (state[20] != 0) {
            leaderboard = null;
            strings[10] = null;
            strings[0] = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    commandRegistry.removeCommand(commands[i]);
                }
            }
            commands = null;
            scriptScreen.setTarget(2, state[16]);
            scriptScreen.selectOption(state[20]);
            state[20] = 0;
            System.gc();
        }
    }

    /**
     * Every mode draws through MenuScreen, which holds whatever list or message the last build set
     * up.
     */
    public final void paint(Graphics g, boolean force) {
        MenuScreen.render(g);
    }


    public final void onCommand(Command cmd) {
        // Offline, Back and Cancel leave to state[17] except on name entry (46), where the text
        // input receives them. OK is deferred to update through confirmRequested.
        if (offlineMode) {
            switch (cmd.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL:
                    if (state[18] == 46) {
                        scriptScreen.onCommand(cmd);
                        return;
                    }
                    state[19] = state[17];
                    return;
                case Command.OK:
                    confirmRequested = true;
                    return;
                default:
                    return;
            }
        }
        switch (cmd.getCommandType()) {
            case Command.BACK:
                // Online, Back also resets the current table to 0, so the next table list selects
                // the first entry.
                state[13] = 0;
                state[19] = state[17];
                break;
            case Command.CANCEL:
                // Screens -4 and -5 hold text input, so cancel goes to the input. Anywhere else,
                // cancel also abandons a running request. The worker checks under the same lock
                // that it is still the current worker before it uses any reply.
                if (state[18] != -4 && state[18] != -5) {
                    worker = null;
                    state[19] = state[17];
                    break;
                }
                scriptScreen.onCommand(cmd);
                break;
            case Command.OK:
                confirmRequested = true;
                break;
        }
        // Any online command makes the next update rebuild the screen.
        needsRefresh = true;
        return;
    }

    public final void onEnter() {
        if (offlineMode) {
            // A value of 1 in RecordStorage int slot 10 asks for the table list (offline screen
            // 45, online the menu -1). It is reset to 0 so that it acts only once.
            if (RecordStorage.getIntSlot(10) == 1) {
                // Cleared so that browsing shows no result line left over from an earlier submit.
                rankPending = false;
                state[19] = 45;
                RecordStorage.setIntSlot(10, 0);
                return;
            }
            // From the game with no result waiting (nothing submitted since the last visit):
            // straight back.
            if (state[19] == 0) {
                state[19] = 2;
            }
        } else {
            if (RecordStorage.getIntSlot(10) == 1) {
                // Returns to the main menu, with state[16] set back to the value init gives it.
                state[16] = 4;
                state[19] = -1;
                RecordStorage.setIntSlot(10, 0);
            } else if (strings[3].equals("")) {
                accountCreated = false;
                strings[11] = ResourceLoader.getString(176);
                state[19] = 8;
                state[15] = -2;
            } else {
                // With a stored login value, the visit reports the counters (action 3), and the
                // worker chains on to the leaderboard fetch.
                state[9] = 3;
                startWorker();
            }
            needsRefresh = true;
        }
    }

    public final void onKeyPressed(int code, int action) {
        // Offline, key 5 or FIRE is a confirm only on the table list (45) and is swallowed on the
        // other screens outside name entry. Any other key, and any key during name entry, goes to
        // the script screen.
        if (offlineMode) {
            // Key 5 or FIRE confirms the current selection.
            if ((code == Canvas.KEY_NUM5 || action == Canvas.FIRE) && state[18] != 46) {
                if (state[18] == 45) {
                    confirmRequested = true;
                    return;
                }
            } else {
                scriptScreen.onKeyPressed(code, action);
                return;
            }
        } else {
            // Online, key 5 or FIRE confirms except on the text input screens -4 and -5, where
            // these keys go to the input like every other key.
            if ((code == Canvas.KEY_NUM5 || action == Canvas.FIRE) && state[18] != -4 && state[18] != -5) {
                confirmRequested = true;
                return;
            }
            scriptScreen.onKeyPressed(code, action);
        }
    }

    public final void onKeyReleased(int code, int action) {
    }

    /**
     * Returns the stored row array itself, not a copy. rowIndex 0 is the best row and 1 is the row
     * it displaced.
     */
    public final int[] getScoreRow(int table, int rowIndex) {
        return scores[table][rowIndex];
    }


    /**
     * Starting a new thread makes it the current worker, and any older thread still running then
     * drops its reply.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Serializes row 0 of every table as JSON text for the report. Example with one table of two
     * columns holding 120 and 30:
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]},{"T-0-C-1":[30]}]}}.
     */
    private String buildScoreJson() {
        StringBuffer sb = new StringBuffer("{");
        
        for (int i = 0; i < state[0]; i++) {
            if (i > 0) sb.append(",");
            
            sb.append(new StringBuffer().append("\"T-").append(i).append("\":{\"key\":\"T-").append(i).append("-C-0\",\"order\":\"d\",\"table\":[").toString());
            
            for (int j = 0; j < state[1]; j++) {
                if (j > 0) sb.append(",");
                sb.append(new StringBuffer().append("{\"T-").append(i).append("-C-").append(j).append("\":[").append(scores[i][0][j]).append("]}").toString());
            }
            
            sb.append("]}");
        }
        
        sb.append("}");
        return sb.toString();
    }

    /**
     * Runs the request chain held in state[9]. Each pass posts one request, and a successful reply
     * sets either the next action or 0 to end the chain, so a login goes on to reportStats and
     * then getLeaderBoard in one run. A non-zero status or an exception ends the chain on error
     * screen 7.
     */
    public final void run() {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        // Clears the previous error text and queues progress screen 3, whose Cancel abandons the
        // request.
        strings[10] = null;
        state[19] = 3;
        // Paired with setBusy(true) once the loop ends.
        commandRegistry.setBusy(false);
        
        // A cancelled worker stops here and leaves the shared request state to the worker that
        // may have replaced it.
        while (worker == Thread.currentThread() && state[9] != 0) {
            try {
                // The action name in state[9] selects the service endpoint; for example, index 4
                // posts to serviceUrl followed by getLeaderBoard.
                conn = (HttpConnection) Connector.open(new StringBuffer().append(serviceUrl).append(actionNames[state[9]]).toString());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept-Language", ResourceLoader.getString(197));
                // The body is assembled in memory first because Content-Length must be known
                // before the connection's output stream is opened.
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                
                // Each writeUTF field is a two-byte length followed by modified UTF-8. Every
                // request starts with strings[12], strings[6] and the MIDlet-Version property.
                dos.writeUTF(strings[12]);
                dos.writeUTF(strings[6]);
                dos.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                
                // Action-specific fields. createAccount and createValidatedAccount send the name,
                // the step-193 text, resource string 197, the locale, the app name and
                // strings[13]. login sends the name, the step-172 text and the app name.
                // reportStats sends the stored login value, the three counters and the JSON
                // scores. Action 6 adds nothing more.
                switch (state[9]) {
                    case 1:
                    case 5:
                        dos.writeUTF(strings[1]);
                        dos.writeUTF(strings[2]);
                        dos.writeUTF(ResourceLoader.getString(197));
                        dos.writeUTF(strings[7]);
                        dos.writeUTF(strings[5]);
                        dos.writeUTF(strings[13]);
                        break;
                    case 2:
                        dos.writeUTF(strings[1]);
                        dos.writeUTF(strings[4]);
                        dos.writeUTF(strings[5]);
                        break;
                    case 3:
                        dos.writeUTF(strings[3]);
                        dos.writeInt(state[6]);
                        dos.writeInt(state[7]);
                        dos.writeInt(state[8]);
                        dos.writeUTF(buildScoreJson());
                        break;
                    case 4:
                        dos.writeUTF(strings[3]);
                        // These are fixed request parameters, followed by the first and last table
                        // index to fetch. initOnline sets that range to 0 and state[0] - 1.
                        dos.writeInt(5);
                        dos.writeInt(1);
                        dos.writeInt(state[21]);
                        dos.writeInt(state[22]);
                        break;
                }
                
                try { dos.close(); } catch (IOException e) {}
                conn.setRequestProperty("Content-Length", new StringBuffer().append("").append(bos.toByteArray().length).toString());
                DataOutputStream out = conn.openDataOutputStream();
                out.write(bos.toByteArray());
                try { bos.close(); } catch (IOException e) {}
                try { out.close(); } catch (IOException e) {}
                
                // Every reply starts with the status int.
                dis = conn.openDataInputStream();
                
                // Reply handling runs under the lock used by update, and only if this thread is
                // still the current worker, so a cancelled request applies nothing from its reply.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        state[12] = dis.readInt();
                        // Status 0 is success, and the action just sent decides how the rest of
                        // the reply is read.
                        if (state[12] == 0) {
                            switch (state[9]) {
                                case 1:
                                    // Account created. Message 8 tells the player, its OK leads to
                                    // the main menu through state[15], and the chain stops without
                                    // logging in.
                                    saveState();
                                    accountCreated = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    strings[11] = ResourceLoader.getFormattedString(174, new String[]{strings[1]});
                                    state[9] = 0;
                                    break;
                                case 2:
                                case 5:
                                case 6:
                                    // A successful login returns the value kept in strings[3]. The
                                    // counter in state[6] restarts at 1 and the chain goes on to
                                    // report stats.
                                    state[6] = 1;
                                    strings[3] = dis.readUTF();
                                    saveState();
                                    state[9] = 3;
                                    break;
                                case 3:
                                    // The counters have been reported, so the play total and count
                                    // start again at 0 while state[6] counts one more report. The
                                    // chain goes on to fetch the leaderboard.
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    saveState();
                                    state[9] = 4;
                                    break;
                                case 4:
                                    // Leaderboard reply: a trailing text, four ints, then one
                                    // block per table, each announced by a true boolean, with a
                                    // false boolean after the last.
                                    strings[0] = dis.readUTF();
                                    state[5] = dis.readInt();
                                    state[4] = dis.readInt();
                                    state[2] = dis.readInt();
                                    state[3] = dis.readInt();
                                    int tableIndex = 0;
                                    // Room for every local table plus the overall one, with six
                                    // rows each and two leading cells plus one per score column.
                                    // For example, state[0] = 2 and state[1] = 3 give 3 tables of
                                    // 6 rows by 5 cells.
                                    leaderboard = new String[state[0] + 1][6][state[1] + 2];
                                    
                                    while (dis.readBoolean()) {
                                        // More blocks than tables, or counts outside the arrays,
                                        // throw IOException so that no cell is written out of
                                        // range. The catch below turns this into error screen 7.
                                        if (tableIndex >= leaderboardMeta.length || tableIndex >= leaderboard.length) {
                                            throw new IOException();
                                        }
                                        int rowCount = dis.readInt();
                                        int colCount = dis.readInt();
                                        int playerCount = dis.readInt();
                                        int ownRank = dis.readInt();
                                        if (rowCount < 0 || rowCount > leaderboard[tableIndex].length
                                                || colCount < 0 || colCount > leaderboard[tableIndex][0].length) {
                                            throw new IOException();
                                        }
                                        leaderboardMeta[tableIndex][0] = rowCount;
                                        leaderboardMeta[tableIndex][1] = colCount;
                                        // playerCount and ownRank are stored swapped, in indices 3
                                        // and 2. buildDetailText passes index 2 (the rank) first to
                                        // the formatted string.
                                        leaderboardMeta[tableIndex][3] = playerCount;
                                        leaderboardMeta[tableIndex][2] = ownRank;
                                        
                                        for (int i = 0; i < leaderboardMeta[tableIndex][0]; i++) {
                                            for (int j = 0; j < leaderboardMeta[tableIndex][1]; j++) {
                                                leaderboard[tableIndex][i][j] = dis.readUTF();
                                            }
                                        }
                                        tableIndex++;
                                    }
                                    // Saves local state, switches to server rows by clearing
                                    // compactMode and shows the table list. The chain ends here.
                                    saveState();
                                    compactMode = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        } else {
                            // Status codes 100 and 200 make the stored login and session token be
                            // wiped, so the next attempt starts with registration.
                            if (state[12] == 100 || state[12] == 200) {
                                strings[3] = "";
                                strings[4] = "";
                                saveState();
                            }
                            // An error reply carries a text, which becomes the body of error
                            // screen 7.
                            strings[10] = dis.readUTF();
                            state[19] = 7;
                            strings[11] = strings[10];
                            state[9] = 0;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether from the connection or a malformed reply, ends on error
                // screen 7. strings[10] is still null unless an error text was read, and
                // buildOnlineScreen turns null into an empty body.
                synchronized (this) {
                    if (worker == Thread.currentThread()) {
                        state[19] = 7;
                        strings[11] = strings[10];
                        state[9] = 0;
                    }
                }
            }
            
            // Both are closed after every pass, even after a failure. A null left by a failed open
            // throws here and is ignored.
            try { dis.close(); } catch (Exception e) {}
            dis = null;
            try { conn.close(); } catch (Exception e) {}
            conn = null;
        }
        
        // After the chain ends, the screen is rebuilt on the next update and MenuScreen returns to
        // mode 0.
        commandRegistry.setBusy(true);
        needsRefresh = true;
        MenuScreen.setMode(0);
        // worker is cleared only if it still names this thread, so a newer worker is not erased.
        if (worker == Thread.currentThread()) {
            worker = null;
        }
        System.gc();
    }

    /**
     * Sets online defaults before loadState, which overwrites the name, the login value and the
     * counters when the store can be read. The column count comes from the first entry and is used
     * for every table.
     */
    private void initOnline() {
        strings[0] = "";
        strings[11] = "";
        strings[3] = "";
        strings[1] = "";
        strings[12] = "73";
        strings[13] = "yes";
        strings[5] = new StringBuffer().append("").append(RecordStorage.appName).toString();
        strings[6] = new StringBuffer().append("").append(RecordStorage.appVersion).toString();
        strings[7] = new StringBuffer().append("").append(System.getProperty("microedition-locale")).toString();
        entries = midlet.getEntries();
        state[0] = entries.length;
        state[1] = entries[0].length - 1;
        // Two rows per table, matching the online record layout.
        scores = new int[state[0]][2][state[1]];
        // One extra row for the overall table, which buildDetailText reads at index state[0].
        leaderboardMeta = new int[state[0] + 1][4];
        state[21] = 0;
        state[22] = state[0] - 1;
        loadState();
    }

    /**
     * Builds the online screen for state[19]. Negative values are list or input screens and
     * positive values are message screens. state[17] stores where back leads, and state[18] stores
     * which screen is now showing, for onOnlineConfirm.
     */
    private void buildOnlineScreen() {
        // Commands registered for the previous screen are removed before the new set is built.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commandRegistry.removeCommand(commands[i]);
            }
        }
        commands = null;
        int titleId = 0;
        
        switch (state[19]) {
            // Text input step named by state[14]. OK continues in onOnlineConfirm, and Back
            // returns to the main menu.
            case -4:
                MenuScreen.showScreen(null, ResourceLoader.getString(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{new Command(ResourceLoader.getString(5), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                // Resource ids 170, 171, 172 and 193 mark the input steps of the login and
                // registration flows. onOnlineConfirm advances through them using the same ids.
                if (state[14] == 170 || state[14] == 171) {
                    // Name steps start from the current name. Step 193 starts from string 192
                    // followed by RecordStorage.appLicense, or by nothing when that is null.
                    RecordStorage.setStringSlot(0, strings[1]);
                    scriptScreen.setup(3, 0, commands);
                } else if (state[14] == 193) {
                    RecordStorage.setStringSlot(0, new StringBuffer().append(ResourceLoader.getString(192)).append(RecordStorage.appLicense == null ? "" : RecordStorage.appLicense).toString());
                    scriptScreen.setup(3, 1, commands);
                } else {
                    RecordStorage.setStringSlot(0, "");
                    scriptScreen.setup(3, 1, commands);
                }
                state[17] = -1;
                break;
                
            case -3:
                // Table list. In compact mode it has one entry per local table; otherwise it has
                // two more, for the overall table (186) and the account page (187). For example,
                // state[0] = 3 gives 3 or 5 entries, and the selection starts at the current
                // table.
                int menuCount = compactMode ? state[0] : state[0] + 2;
                commands = new Command[]{new Command(ResourceLoader.getString(4), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                MenuScreen.showList(menuCount, null, ResourceLoader.getString(159), 0, 0, 0, -1, -1, RecordStorage.listFooter);
                
                for (int i = 0; i < state[0]; i++) {
                    MenuScreen.setItem(i, null, ResourceLoader.getString(entries[i][0]), 0);
                }
                
                if (!compactMode) {
                    MenuScreen.setItem(state[0], null, ResourceLoader.getString(186), 0);
                    MenuScreen.setItem(state[0] + 1, null, ResourceLoader.getString(187), 0);
                }
                
                scriptScreen.setup(0, menuCount, commands);
                RecordStorage.selectedIndex = state[13];
                state[17] = -1;
                break;
                
            case -2:
                // Choice between registration (item 0, resource 177) and login (item 1, resource
                // 178), handled in onOnlineConfirm.
                commands = new Command[]{new Command(ResourceLoader.getString(4), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                MenuScreen.showList(2, null, ResourceLoader.getString(159), 0, 0, 0, -1, -1, null);
                MenuScreen.setItem(0, null, ResourceLoader.getString(177), 0);
                MenuScreen.setItem(1, null, ResourceLoader.getString(178), 0);
                scriptScreen.setup(0, 2, commands);
                RecordStorage.selectedIndex = 0;
                state[17] = -1;
                break;
                
            case -1:
                // Main menu. With a stored login value it has four items: 160, 162, 165 with the
                // player name, and 163. Without one the list has three, and item 2 is overwritten
                // by 163, so the name item is not shown. Back leads to screen 2, which hands
                // control back through applyPending.
                int listSize = !strings[3].equals("") ? 4 : 3;
                commands = new Command[]{new Command(ResourceLoader.getString(4), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                MenuScreen.showList(listSize, null, ResourceLoader.getString(159), 0, 0, 0, -1, -1, RecordStorage.listFooter);
                MenuScreen.setItem(0, null, ResourceLoader.getString(160), 0);
                MenuScreen.setItem(1, null, ResourceLoader.getString(162), 0);
                MenuScreen.setItem(2, null, new StringBuffer().append(ResourceLoader.getString(165)).append(" (").append(strings[1]).append(")").toString(), 0);
                MenuScreen.setItem(listSize - 1, null, ResourceLoader.getString(163), 0);
                scriptScreen.setup(0, listSize, commands);
                RecordStorage.selectedIndex = 0;
                state[17] = 2;
                break;
                
            case 1:
                // Screens 1 and 2 queue the option that applyPending hands back. Screen 2 is also
                // skipped by the message setup below.
                state[20] = 1;
                break;
                
            case 2:
                state[20] = 2;
                break;
                
            case 3:
                // Progress screen while the worker runs; its only command is Cancel.
                titleId = 166;
                strings[11] = ResourceLoader.getString(167);
                state[17] = -1;
                commands = new Command[]{new Command(ResourceLoader.getString(8), Command.CANCEL, 1)};
                break;
                
            case 4:
                // Details of table state[13]. With one local table in compact mode there is no
                // other table to step to, so only Back to the menu is offered. Otherwise OK steps
                // to the next table and Back returns to the table list.
                titleId = currentTitleId();
                strings[11] = buildDetailText();
                if (state[0] <= 1 && compactMode) {
                    commands = new Command[]{new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                    state[17] = -1;
                } else {
                    commands = new Command[]{new Command(ResourceLoader.getString(188), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                    state[17] = -3;
                }
                break;
                
            case 5:
                // Asks before the stored login value is forgotten; OK clears it in
                // onOnlineConfirm.
                titleId = 184;
                state[17] = -1;
                strings[11] = ResourceLoader.getString(185);
                commands = new Command[]{new Command(ResourceLoader.getString(5), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                break;
                
            case 6:
                // Message 164 with string 0 filled in; Back only.
                titleId = 163;
                strings[11] = ResourceLoader.getFormattedString(164, new String[]{ResourceLoader.getString(0)});
                commands = new Command[]{new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                state[17] = -1;
                break;
                
            case 7:
                // Error screen: the fixed text 169, a blank line, and then the reply's error text
                // if there is one.
                titleId = 168;
                if (strings[11] == null) {
                    strings[11] = "";
                }
                strings[11] = new StringBuffer().append(ResourceLoader.getString(169)).append("\\n\\n").append(strings[11]).toString();
                state[17] = -1;
                commands = new Command[]{new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                break;
                
            case 8:
                // Message with the strings[11] set by whoever queued it. OK goes on to state[15].
                // Back, offered unless an account was just created, leaves through screen 2.
                titleId = 175;
                state[17] = 2;
                if (accountCreated) {
                    commands = new Command[]{new Command(ResourceLoader.getString(5), Command.OK, 1)};
                } else {
                    commands = new Command[]{new Command(ResourceLoader.getString(5), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                }
                break;
        }
        
        // List and input screens were drawn in their cases. Every other screen except 2 becomes a
        // message screen with title titleId and body strings[11].
        if (state[19] < 0) {
            MenuScreen.setMode(0);
        } else if (state[19] != 2) {
            scriptScreen.setup(1, 1, commands);
            MenuScreen.showScreen(null, ResourceLoader.getString(titleId), 0, 0, 0, -1, -1, null);
            MenuScreen.showMessage(strings[11]);
        }
        
        // The body is cleared after use, so the next message starts empty unless a caller sets it
        // again.
        strings[11] = "";
        state[18] = state[19];
        needsRefresh = false;
    }

    /**
     * Acts on OK or FIRE for the screen recorded in state[18], mostly by queuing the next screen
     * or starting the worker.
     */
    private void onOnlineConfirm() {
        // RecordStorage.selectedIndex is the index of the list item last chosen on the script
        // screen.
        int selected = RecordStorage.selectedIndex;
        
        switch (state[18]) {
            case -4:
                // Two-step flows. Login asks for the name (170), then the step-172 text, and sends
                // action 2. Registration asks for the name (171), then the step-193 text, and
                // sends action 1.
                switch (state[14]) {
                    case 170:
                        strings[1] = RecordStorage.getStringSlot(0);
                        state[19] = -4;
                        state[14] = 172;
                        break;
                    case 171:
                        strings[1] = RecordStorage.getStringSlot(0);
                        state[19] = -4;
                        state[14] = 193;
                        break;
                    case 172:
                        strings[4] = RecordStorage.getStringSlot(0);
                        state[9] = 2;
                        startWorker();
                        break;
                    case 193:
                        strings[2] = RecordStorage.getStringSlot(0);
                        state[9] = 1;
                        startWorker();
                        break;
                }
                break;
                
            case -3:
                // The chosen list index becomes the table, including the overall and account
                // entries at state[0] and state[0] + 1.
                state[19] = 4;
                state[13] = selected;
                break;
                
            case -2:
                // Item 1 starts the login flow at step 170 after message 182.
                if (selected == 1) {
                    state[19] = 8;
                    strings[11] = ResourceLoader.getString(182);
                    state[15] = -4;
                    state[14] = 170;
                } else {
                    // Registration clears the counter, the stored login value and both entered
                    // texts, and saves that before asking for a name.
                    state[6] = 0;
                    strings[3] = "";
                    strings[4] = "";
                    strings[2] = "";
                    saveState();
                    state[19] = 8;
                    strings[11] = ResourceLoader.getString(194);
                    state[15] = -4;
                    state[14] = 171;
                }
                break;
                
            case -1:
                // Item 0 shows local tables. Item 1 first asks to register when there is no login
                // value, and otherwise reports and fetches. Item 2 asks to forget the login only
                // when that item exists. Any other selection opens info screen 6.
                if (selected == 0) {
                    compactMode = true;
                    if (state[0] > 1) {
                        state[19] = -3;
                    } else {
                        state[19] = 4;
                    }
                } else if (selected == 1) {
                    if (strings[3].equals("")) {
                        accountCreated = false;
                        strings[11] = ResourceLoader.getString(176);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        startWorker();
                    }
                } else if (selected == 2 && !strings[3].equals("")) {
                    state[19] = 5;
                } else {
                    state[19] = 6;
                }
                break;
                
            case 4:
                // Steps to the next table and wraps: in compact mode after state[0] - 1, otherwise
                // after the account page at state[0] + 1. With state[0] = 3, compact mode visits
                // 0, 1, 2 and back to 0; otherwise it visits 0 to 4 and back to 0.
                state[13]++;
                if (state[13] < state[0] || !compactMode) {
                    if (state[13] >= state[0] + 2) {
                        state[13] = 0;
                    }
                } else {
                    state[13] = 0;
                }
                state[19] = 4;
                break;
                
            case 5:
                // Forgets the stored login value and the step-172 text, resets the counter in
                // state[6], saves, and returns to the menu.
                state[6] = 0;
                strings[3] = "";
                strings[4] = "";
                saveState();
                state[19] = -1;
                break;
                
            case 8:
                // Continues to the screen queued in state[15] when the message was set up.
                state[19] = state[15];
                break;
        }
        
        needsRefresh = true;
    }

    /**
     * Title for the detail screen: the table's own title, or 186 and 187 for the two extra entries
     * past the local tables.
     */
    private int currentTitleId() {
        if (state[13] < state[0]) {
            return entries[state[13]][0];
        }
        if (state[13] == state[0]) {
            return 186;
        }
        return 187;
    }

    /**
     * Text for the detail screen of state[13]. Compact mode shows the local best row and the
     * unreported play total. Otherwise it shows the server rows of a local table, the overall
     * rows, or, for state[0] + 1, the account page.
     */
    private String buildDetailText() {
        StringBuffer sb = new StringBuffer("");
        
        if (compactMode) {
            for (int i = 0; i < 1; i++) {
                for (int j = 0; j < state[1]; j++) {
                    sb.append(" ");
                    // Each score is formatted by the midlet for its table and column.
                    sb.append(midlet.formatScore(state[13], j, scores[state[13]][i][j]));
                    sb.append(" ");
                }
                sb.append("\\n");
            }
            
            if (state[1] > 1) {
                sb.append("\\n");
                sb.append(ResourceLoader.getString(189));
                sb.append("\\n");
                for (int i = 1; i <= state[1]; i++) {
                    sb.append("  ");
                    sb.append(ResourceLoader.getString(entries[state[13]][i]));
                }
            }
            
            sb.append("\\n\\n");
            sb.append(ResourceLoader.getString(179));
            sb.append(": ");
            // state[8] is the total, not yet reported, that submitScore collects with table -1.
            sb.append(state[8]);
        } else if (state[13] < state[0]) {
            // Server cells from index 2 on map to score column j - 2, and cells that do not parse
            // as an int are printed as received. Example: cells "1", "P", "1500" print as 1. P:
            // followed by the formatted 1500.
            for (int i = 0; i < leaderboardMeta[state[13]][0]; i++) {
                sb.append(leaderboard[state[13]][i][0]);
                sb.append(". ");
                sb.append(leaderboard[state[13]][i][1]);
                sb.append(": ");
                
                for (int j = 2; j < leaderboardMeta[state[13]][1]; j++) {
                    try {
                        sb.append(midlet.formatScore(state[13], j - 2, Integer.parseInt(leaderboard[state[13]][i][j])));
                    } catch (NumberFormatException e) {
                        sb.append(leaderboard[state[13]][i][j]);
                    }
                }
                sb.append("\\n");
            }
            
            if (state[1] > 1) {
                sb.append(ResourceLoader.getString(189));
                sb.append("\\n");
                for (int i = 1; i <= state[1]; i++) {
                    sb.append("  ");
                    sb.append(ResourceLoader.getString(entries[state[13]][i]));
                }
            }
            
            sb.append("\\n\\n");
            sb.append(ResourceLoader.getFormattedString(183, new String[]{new StringBuffer().append("").append(leaderboardMeta[state[13]][2]).toString(), new StringBuffer().append("").append(leaderboardMeta[state[13]][3]).toString()}));
            sb.append("\\n\\n");
            sb.append(strings[0]);
        } else if (state[13] == state[0]) {
            for (int i = 0; i < leaderboardMeta[state[13]][0]; i++) {
                sb.append(leaderboard[state[13]][i][0]);
                sb.append(". ");
                sb.append(leaderboard[state[13]][i][1]);
                sb.append(": ");
                
                for (int j = 2; j < leaderboardMeta[state[13]][1]; j++) {
                    try {
                        sb.append(midlet.formatScore(state[13], j - 2, Integer.parseInt(leaderboard[state[13]][i][j])));
                    } catch (NumberFormatException e) {
                        sb.append(leaderboard[state[13]][i][j]);
                    }
                }
                sb.append("\\n");
            }
            
            sb.append("\\n");
            // The overall table uses the metadata row at index state[0], the extra row allocated
            // in initOnline.
            sb.append(ResourceLoader.getFormattedString(183, new String[]{new StringBuffer().append("").append(leaderboardMeta[state[0]][2]).toString(), new StringBuffer().append("").append(leaderboardMeta[state[0]][3]).toString()}));
            sb.append("\\n\\n");
            sb.append(strings[0]);
        } else {
            // Account page: the player name, then state[5] and state[4] from the last leaderboard
            // reply, then its trailing text.
            sb.append(ResourceLoader.getString(190));
            sb.append(": ");
            sb.append(strings[1]);
            sb.append("\\n\\n");
            sb.append(ResourceLoader.getString(0));
            sb.append(" ");
            sb.append(ResourceLoader.getString(180));
            sb.append(": ");
            sb.append(state[5]);
            sb.append("\\n");
            sb.append(ResourceLoader.getString(181));
            sb.append(": ");
            sb.append(state[4]);
            sb.append("\\n\\n");
            sb.append(strings[0]);
        }
        
        return sb.toString();
    }


    private void initOffline() {
        entries = midlet.getEntries();
        playerNames = new String[entries.length][2];
        int columnCount = entries[0].length - 1;
        
        // Offline tables hold one column even when entries have only a title, so every row stores
        // at least one value.
        if (columnCount == 0) columnCount = 1;
        
        submittedRow = new int[columnCount];
        scores = new int[entries.length][2][columnCount];
        
        try {
            DataInputStream dis = RecordStorage.openReadStore("ml");
            // No saved record yet. Every row of every table starts at 0 under the built-in default
            // name, which also becomes the current name, and this is saved so that later starts
            // load it.
            if (dis == null) {
                RecordStorage.closeStores();
                strings[1] = "ACME";
                
                for (int i = 0; i < scores.length; i++) {
                    for (int j = 0; j < scores[i].length; j++) {
                        playerNames[i][j] = "ACME";
                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = 0;
                        }
                    }
                }
                saveState();
            } else {
                // The probe stream is closed before loadState opens the store again.
                dis.close();
                RecordStorage.closeStores();
                loadState();
            }
        } catch (Exception e) {}
    }

    /**
     * Offline screens: 45 the table list, 46 name entry, 42 a table chosen from the list, 44 the
     * result after a submit. Screens 1 and 2 only queue the option for applyPending.
     */
    private void buildOfflineScreen() {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commandRegistry.removeCommand(commands[i]);
            }
            commands = null;
        }
        
        if (state[19] == 45) {
            // With one table the list is skipped, and table 0 is shown directly by building screen
            // 42 in a nested call.
            if (entries.length != 1) {
                int tableCount = entries.length;
                MenuScreen.showList(tableCount, null, ResourceLoader.getString(212), 0, 0, 0, -1, -1, null);
                
                for (int i = 0; i < tableCount; i++) {
                    MenuScreen.setItem(i, null, ResourceLoader.getString(entries[i][0]), 0);
                }
                
                state[17] = 2;
                commands = new Command[]{new Command(ResourceLoader.getString(4), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1)};
                scriptScreen.setup(0, tableCount, commands);
            } else {
                state[13] = 0;
                state[19] = 42;
                buildOfflineScreen();
            }
        } else if (state[19] == 46) {
            MenuScreen.showScreen(null, ResourceLoader.getString(214), 0, 0, 0, -1, -1, null);
            // Name entry starts from the last name used.
            RecordStorage.setStringSlot(0, strings[1]);
            commands = new Command[]{new Command(ResourceLoader.getString(5), Command.OK, 1)};
            scriptScreen.setup(3, 0, commands);
        } else if (state[19] == 42) {
            state[17] = 2;
            MenuScreen.showScreen(null, ResourceLoader.getString(entries[state[13]][0]), 0, 0, 0, -1, -1, "");
            MenuScreen.showMessage(buildScoreText());
            commands = new Command[]{new Command(ResourceLoader.getString(7), Command.BACK, 1)};
            scriptScreen.setup(1, 1, commands);
        } else if (state[19] == 44) {
            state[17] = 2;
            MenuScreen.showScreen(null, ResourceLoader.getString(entries[state[13]][0]), 0, 0, 0, -1, -1, "");
            MenuScreen.showMessage(buildScoreText());
            commands = new Command[]{new Command(ResourceLoader.getString(7), Command.BACK, 1)};
            scriptScreen.setup(1, 1, commands);
        }
        
        // Back from a chosen table returns to the list, or leaves altogether when there is only
        // one table.
        if (state[19] == 42) {
            if (entries.length != 1) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }
        
        if (state[19] == 2) {
            state[20] = 2;
        }
        
        if (state[19] == 1) {
            state[20] = 1;
        }
        
        // Records the shown screen for the input handlers. After the nested call for a single
        // table, both calls record 42.
        state[18] = state[19];
    }

    private void onOfflineConfirm() {
        int selected = RecordStorage.selectedIndex;
        
        switch (state[18]) {
            // The chosen list index becomes the current table.
            case 45:
                state[13] = selected;
                state[19] = 42;
                break;
            case 46:
                // The typed name replaces the name stored with the new best in row 0, becomes the
                // current name and is saved. The result screen follows.
                state[19] = 44;
                strings[1] = RecordStorage.getStringSlot(0);
                playerNames[state[13]][0] = strings[1];
                saveState();
                break;
        }
    }

    /**
     * While rankPending holds, the result line comes first: string 207 with position 1 for a new
     * best, otherwise string 208. Then come a header of column names when the table has more than
     * one column, and the name and scores of row 0.
     */
    private String buildScoreText() {
        StringBuffer sb = new StringBuffer();
        
        if (insertPos <= 1 && rankPending) {
            sb.append(new StringBuffer().append(ResourceLoader.getFormattedString(207, new String[]{new StringBuffer().append("").append(insertPos).toString()})).append("\\n").toString());
        } else if (rankPending) {
            sb.append(new StringBuffer().append(ResourceLoader.getFormattedString(208, new String[]{"1"})).append("\\n").toString());
        }
        
        // An entries row longer than 2 means more than one score column.
        if (entries[state[13]].length > 2) {
            sb.append("  ");
            for (int i = 1; i < entries[state[13]].length; i++) {
                sb.append(new StringBuffer().append(ResourceLoader.getString(entries[state[13]][i])).append("  ").toString());
            }
            sb.append("\\n");
        }
        
        for (int i = 0; i < 1; i++) {
            sb.append(playerNames[state[13]][i]);
            for (int j = 0; j < scores[state[13]][i].length; j++) {
                sb.append(new StringBuffer().append("  ").append(midlet.formatScore(state[13], j, scores[state[13]][i][j])).toString());
            }
            if (i < 0) {
                sb.append("\\n");
            }
        }
        
        // Cleared so that opening the table again later shows no result line.
        rankPending = false;
        return sb.toString();
    }

    /**
     * Places row in the current table and saves. A row beating the best moves the old best and its
     * name to row 1, takes row 0 and lowers insertPos to 1; any other row goes to row 1. Example:
     * with a best of 300, a row of 500 gives rows 500 then 300 and insertPos 1.
     */
    private void insertScore(int[] row, String playerName) {
        // The copy keeps the stored row apart from the caller's array, which submitScore reuses
        // for every submit.
        int[] rowCopy = new int[row.length];
        for (int i = 0; i < row.length; i++) {
            rowCopy[i] = row[i];
        }
        
        int placed = 0;
        // Runs once with i = 0. placed stops the second test from also storing the row after the
        // first one has.
        for (int i = 0; i >= 0; i--) {
            if (row[0] > scores[state[13]][i][0] && placed == 0) {
                // The old row array and its name move down whole, so row 1 now holds the former
                // best.
                scores[state[13]][i + 1] = scores[state[13]][i];
                playerNames[state[13]][i + 1] = playerNames[state[13]][i];
                insertPos--;
                
                if (i == 0) {
                    scores[state[13]][i] = rowCopy;
                    playerNames[state[13]][i] = playerName;
                    placed = 1;
                }
            }
            
            if (row[0] <= scores[state[13]][i][0] && placed == 0) {
                scores[state[13]][i + 1] = rowCopy;
                playerNames[state[13]][i + 1] = playerName;
                placed = 1;
            }
        }
        
        saveState();
    }

    /**
     * Reads the record "ml" in the layout saveState writes for the current mode. Offline, that is
     * the name, then per table the row-0 name and scores. Online, it is the three counters, the
     * name, the login value, then both rows of every table. Any failure, including a null stream
     * when the store is missing, is caught, and whatever was not read keeps its earlier value.
     */
    private void loadState() {
        try {
            DataInputStream dis = RecordStorage.openReadStore("ml");
            if (offlineMode) {
                strings[1] = dis.readUTF();
                for (int i = 0; i < entries.length; i++) {
                    for (int j = 0; j < 1; j++) {
                        playerNames[i][j] = dis.readUTF();
                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }
            } else {
                state[6] = dis.readInt();
                state[7] = dis.readInt();
                state[8] = dis.readInt();
                strings[1] = dis.readUTF();
                strings[3] = dis.readUTF();
                
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int k = 0; k < state[1]; k++) {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }
            }
            dis.close();
            RecordStorage.closeStores();
        } catch (Exception e) {
            RecordStorage.closeStores();
        }
    }

    /**
     * Writes the record in the same field order that loadState reads, so the two must change
     * together. Failures are ignored, and the values then stay in memory only.
     */
    private void saveState() {
        try {
            DataOutputStream dos = RecordStorage.openWriteStore("ml");
            if (offlineMode) {
                dos.writeUTF(strings[1]);
                for (int i = 0; i < entries.length; i++) {
                    for (int j = 0; j < 1; j++) {
                        dos.writeUTF(playerNames[i][j]);
                        for (int k = 0; k < scores[i][j].length; k++) {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            } else {
                dos.writeInt(state[6]);
                dos.writeInt(state[7]);
                dos.writeInt(state[8]);
                dos.writeUTF(strings[1]);
                dos.writeUTF(strings[3]);
                
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int k = 0; k < state[1]; k++) {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            }
            dos.close();
            RecordStorage.closeStores();
        } catch (Exception e) {}
    }

}
