/*
 * A plain stand-in for the game's score server, for running the online leaderboard (p tag 3 on)
 * here: an HTTP server on a loopback port that answers POSTs to <base>services/hybrid/<action>
 * (the base is p tag 4, http://127.0.0.1:18080/ by default) for createAccount, login,
 * reportStats and getLeaderBoard, in the binary layouts GameScoreController.run writes and reads
 * (DataOutputStream/DataInputStream: big-endian ints, UTF = u16 length + modified UTF-8).
 * Every reply is HTTP 200 with a body that starts with an s32 status: 0, or another status and a
 * UTF message. It keeps the accounts and the reported scores in memory only, and answers from
 * them. Start: java -cp target/classes party.stub.ScoreServer [port [delay]]: port 18080 by
 * default; a delay (ms) holds each reply back, a slow network to try the game's Cancel with.
 *
 * Its rules, which the real service's are not known to be: an account's password is the digits
 * of the phone number field sent when it was made (prefilled "+"; the game's password field takes
 * digits only, and the real service would send a password to that phone); login gives a new
 * session token; a report keeps, per table, the higher of the known and the reported value of
 * each column and adds the "sum since the last report" to the account's points; the leaderboard
 * ranks each table by its column 0, highest first (the game's key "T-<t>-C-0", order "d"), and
 * the overall table by points. Statuses: 1 name taken, 2 unknown name, 3 wrong password,
 * 100 unknown session (the game then forgets its login and token), 5 unknown action or a request it
 * cannot read. Requests are answered each on a thread of its own, as a web server does.
 */
package party.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer
  implements HttpHandler
{
  public static final int PORT = 18080;
  private static final String PATH = "/services/hybrid/";
  private static final Pattern CELL = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

  private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  private final Map<String, Account> sessions = new HashMap<String, Account>();
  private int sessionCount;
  private volatile int delay;
  private HttpServer server;

  static final class Account
  {
    String name;
    String password;
    int points;
    int reports;
    // table -> its columns, as reported (the best values known)
    Map<Integer, int[]> best = new HashMap<Integer, int[]>();

    Account(String name, String password)
    {
      this.name = name;
      this.password = password;
    }
  }

  public static void main(String[] args)
    throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
    ScoreServer server = new ScoreServer().start(port);
    server.setDelay(args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
  }

  /** Listens on 127.0.0.1:port (0: any free port, see getPort). */
  public ScoreServer start(int port)
    throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return this;
  }

  public void stop()
  {
    server.stop(0);
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  /** Holds each reply back for ms milliseconds (a slow network, e.g. to cancel a request). */
  public void setDelay(int ms)
  {
    delay = ms;
  }

  public void handle(HttpExchange exchange)
    throws IOException
  {
    byte[] reply;
    if (!"POST".equals(exchange.getRequestMethod()))
    {
      exchange.sendResponseHeaders(405, -1);
      exchange.close();
      return;
    }
    String action = exchange.getRequestURI().getPath().substring(PATH.length());
    try
    {
      reply = answer(action, new DataInputStream(exchange.getRequestBody()));
    }
    catch (IOException e)
    {
      reply = error(5, "Bad request: " + e);
    }
    try
    {
      Thread.sleep(delay);
    }
    catch (InterruptedException ignored)
    {
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, reply.length);
    OutputStream out = exchange.getResponseBody();
    out.write(reply);
    out.close();
  }

  /** The reply body to one request whose body is in. */
  synchronized byte[] answer(String action, DataInputStream in)
    throws IOException
  {
    // every request: the game id ("73"), the carrier (p tag 2), MIDlet-Version
    in.readUTF();
    in.readUTF();
    in.readUTF();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    if ("createAccount".equals(action))
    {
      // login, phone number field, language (string 197), microedition-locale, app name (tag 1), "yes"
      String name = in.readUTF();
      String password = in.readUTF();
      if (accounts.containsKey(name))
        return error(1, "The name " + name + " is taken. Please choose another.");
      // the phone number's digits become the password (the real service would send one there)
      accounts.put(name, new Account(name, password.replaceAll("[^0-9]", "")));
      out.writeInt(0);
    }
    else if ("login".equals(action))
    {
      // login, password, app name
      Account account = accounts.get(in.readUTF());
      String password = in.readUTF();
      if (account == null)
        return error(2, "Unknown name. Please check it or create an account.");
      if (!account.password.equals(password))
        return error(3, "Wrong password.");
      String token = "s" + (++sessionCount) + "-" + Long.toHexString(System.nanoTime());
      sessions.put(token, account);
      out.writeInt(0);
      out.writeUTF(token);
    }
    else if ("reportStats".equals(action))
    {
      // token, upload counter, games since the last report, their sum, the best rows as JSON
      Account account = sessions.get(in.readUTF());
      in.readInt();
      in.readInt();
      int sum = in.readInt();
      String json = in.readUTF();
      if (account == null)
        return error(100, "Your session has ended. Please log in again.");
      account.points += sum;
      account.reports++;
      Matcher m = CELL.matcher(json);
      while (m.find())
      {
        int table = Integer.parseInt(m.group(1));
        int column = Integer.parseInt(m.group(2));
        int[] row = account.best.get(table);
        if (row == null || row.length <= column)
        {
          int[] wider = new int[column + 1];
          for (int i = 0; i < wider.length; i++)
            wider[i] = row != null && i < row.length ? row[i] : 0;
          account.best.put(table, row = wider);
        }
        row[column] = Math.max(row[column], Integer.parseInt(m.group(3)));
      }
      out.writeInt(0);
    }
    else if ("getLeaderBoard".equals(action))
    {
      // token, rows wanted, 1: add the player's own row, first table, last table
      Account account = sessions.get(in.readUTF());
      int wanted = Math.min(in.readInt(), 6);
      boolean own = in.readInt() == 1;
      int first = in.readInt();
      int last = in.readInt();
      if (account == null)
        return error(100, "Your session has ended. Please log in again.");
      List<Account> overall = ranked(-1);
      out.writeInt(0);
      out.writeUTF("Stand-in score server");
      // the player's overall rank and the number of players, then the player's points and reports
      out.writeInt(overall.indexOf(account) + 1);
      out.writeInt(overall.size());
      out.writeInt(account.points);
      out.writeInt(account.reports);
      for (int table = first; table <= last + 1; table++)
      {
        // the tables asked for, then the overall one
        List<Account> list = table <= last ? ranked(table) : overall;
        int columns = table <= last ? columns(table) : 1;
        List<Account> rows = new ArrayList<Account>(list.subList(0, Math.min(wanted, list.size())));
        if (own && list.contains(account) && !rows.contains(account) && rows.size() < 6)
          rows.add(account);
        out.writeBoolean(true);
        out.writeInt(rows.size());
        out.writeInt(columns + 2);
        out.writeInt(list.size());
        out.writeInt(list.indexOf(account) + 1);
        for (Account a : rows)
        {
          out.writeUTF(String.valueOf(list.indexOf(a) + 1));
          out.writeUTF(a.name);
          int[] row = table <= last ? a.best.get(table) : new int[] { a.points };
          for (int c = 0; c < columns; c++)
            out.writeUTF(c < row.length ? String.valueOf(row[c]) : "");
        }
      }
      out.writeBoolean(false);
    }
    else
    {
      return error(5, "Unknown action: " + action);
    }
    return bytes.toByteArray();
  }

  /** The accounts with scores in table (-1: all, by points), best first. */
  private List<Account> ranked(final int table)
  {
    List<Account> list = new ArrayList<Account>();
    for (Account a : accounts.values())
      if (table < 0 || a.best.containsKey(table))
        list.add(a);
    Collections.sort(list, new Comparator<Account>()
    {
      public int compare(Account a, Account b)
      {
        return table < 0 ? Integer.compare(b.points, a.points) : Integer.compare(b.best.get(table)[0], a.best.get(table)[0]);
      }
    });
    return list;
  }

  private int columns(int table)
  {
    int columns = 1;
    for (Account a : accounts.values())
      if (a.best.containsKey(table))
        columns = Math.max(columns, a.best.get(table).length);
    return columns;
  }

  private static byte[] error(int status, String message)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(status);
    out.writeUTF(message);
    return bytes.toByteArray();
  }
}
