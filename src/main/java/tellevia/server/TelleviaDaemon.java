/*
 * Runs the standalone server. main parses command-line options, prepares the connection log
 * directory, checks that the selected backend's driver class loads, then builds a daemon whose run
 * loop accepts sockets forever. Each accepted socket gets a ConnectionHandler built on the
 * accepting thread and then run on a new thread, with a connection number that rises only when
 * construction succeeds. Settings flow from option defaults, some read from properties, through
 * the option analyzer into the daemon's fields and from there into every handler.
 */
package tellevia.server;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.sql.PostgreSQLDatabaseConnectionFactory;
import tellevia.util.FatalException;
import tellevia.util.Itk;
import tellevia.util.LogWriter;
import tellevia.util.PortNumberValidator;
import tellevia.util.PropertyReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TELLEVIA server(TELLEVIA Daemon)
 */
public class TelleviaDaemon {
    /** デフォルトポート番号 */
    public static final int DEFAULT_PORT = PropertyReader.getProperty("tellevia.serv.port", 5050);

    /**
     * デフォルトのDB名
     * @TODO MySQL/PostGIS必要に応じて変更が必要
     */
    public static final String DEFAULT_DATABASE_NAME = "tellevia$devel";

    /** デフォルトユーザ名 */
    public static final String DEFAULT_USER = PropertyReader.getProperty("tellevia.db.uid", "tellevia");
    
    /** デフォルトDBパスワード */
    public static final String DEFAULT_PASSWORD = PropertyReader.getProperty("tellevia.db.pass", "");

    /** デフォルトのコネクションログ出力ディレクトリ */
    public static final String DEFAULT_CONNECTION_LOG_DIRECTORY = ".";

    /**
     * These fields are copied into every ConnectionHandler; debug and connection logging start off
     * and change only through their setters, which must be called before run to take effect.
     */
    private int port;
    private String databaseName;
    private String user;
    private String password;
    private boolean debug;
    private boolean useGzipForReceiving;
    private boolean useGzipForSending;
    private boolean connectionLog;
    private File connectionLogDirectory;
    /**
     * Next number handed to a handler; it starts at 0 and rises by one for each handler built
     * without error.
     */
    private long connectionID;
    

    /**
     * 引数で渡されるportを使用してDarumaDaemonを構築する。
     * 引数databaseNameで指定されたDatabaseへ、引数userが指定された権限でpasswordで指定された認証情報を用いて接続する。
     * 
     * @param port 接続ポート番号
     * @param databaseName 使用するデータベース名
     * @param user ユーザ名
     * @param password パスワード
     * @param useGzipForReceiving クライアントからのリクエストをgzipにより圧縮して受け取る場合
     * @param useGzipForSending クライアントへのレスポンスをgzipにより圧縮して送る場合
     */
    public TelleviaDaemon(int port, String databaseName, String user, String password, 
	    boolean useGzipForReceiving, boolean useGzipForSending) {
	this.port = port;
	this.debug = false;
	this.useGzipForReceiving = useGzipForReceiving;
	this.useGzipForSending = useGzipForSending;
	this.connectionLog = false;
	this.connectionLogDirectory = null;
	this.databaseName = databaseName;
	this.user = user;
	this.password = password;
	this.connectionID = 0;
    }

    /**
     * 実際に、コネクションをうけいれはじめる。
     * WFS請求を受け付けるソケットを作成し待ち受ける。
     * 同時に許可するコネクション件数の設定は未実装で、
     * 毎回の接続ごとに、新しく thread を生成して、
     * ConnectionHandler 処理を開始させる。
     * @return サーバの実行に成功したかどうか
     */
    public boolean run() {
	// The accept loop has no exit, so run returns only false: on an invalid port, a bind failure,
	// or any other I/O error, including one from accept, which stops the server.
	try {
    		if (PortNumberValidator.check(port) == true) {
    			// Binding happens here; a port already in use raises the BindException handled
    			// below.
    			ServerSocket socket = new ServerSocket(port);
    			LogWriter.qwrite("INFO", "[" + Itk.getCurrentTimeStr() + "] ",
    			  		 "Listen:", socket);

    			while (true) {
    				// Blocks until a client connects; the handler's database connection is opened
    				// on this thread, so the next accept waits for it.
    				Socket s = socket.accept();
    				try {

    					ConnectionHandler c = new ConnectionHandler(s.getInputStream(), s.getOutputStream(), 
    							databaseName, user, password, useGzipForReceiving, useGzipForSending,
    							s.toString(), debug, connectionLog,
    							connectionLogDirectory, connectionID
    					);
    					// Incremented only after the constructor succeeds: if the second
    					// connection fails to reach the database, the third still gets number 1.
    					this.connectionID++;

    					// Each handler gets its own thread, but ConnectionHandler.run synchronizes
    					// on a static lock, so requests are still processed one at a time.
    					Thread th = new Thread(c);
    					th.start();
    				} catch (DatabaseConnectionException e) {
    					// 例外メッセージを表示し、受け入れたソケットを閉じて次のアクセプトに向かう。
    					LogWriter.qwrite("ERROR", e.getMessage());
    					// The accepted socket is closed because no handler owns it; a close
    					// failure is printed and the loop goes on to the next accept.
    					try {
    						s.close();
    					} catch (java.io.IOException ioe) {
    						ioe.printStackTrace();
    					}
    				}
    			}
    		} else {
    		    // An invalid port ends run before any socket is opened.
    		    LogWriter.qwrite("ERROR", "configuration error: invalid port number: ", port);
    		    System.err.println("invalid port number: " + port);
    		    return false;
    		}
	} catch (BindException e) {
		// A bind failure is reported to both the log and standard error, and main then exits with
		// status 1.
		LogWriter.qwrite("ERROR", "Can't bind server socket: ", e.getMessage());
		System.err.println("Can't bind server socket: " + e.getMessage());
		return false;
	} catch (java.io.IOException e) {
	  e.printStackTrace();
	  return false;
	} 
    }

    /** @param debug Debug flag */
    public void setDebug(boolean debug) {
	this.debug = debug;
    }
    
    
    /**
     * The directory is used only when connectionLog is true; main passes a File for it in either
     * case.
     */
    public void setConnectionLog(boolean connectionLog, File connectionLogDirectory) {
	this.connectionLog = connectionLog;
	this.connectionLogDirectory = connectionLogDirectory;
    }
    
    /**
     * 内部クラスDarumaDaemonOptionAnalyzerを利用してオプションコマンドの解析を行う。
     * オプションの実際の動作については{@link TelleviaDaemonOptionAnalyzer#printHelp}を参照のこと。
     * @param args コンソールからの入力引数
     * @throws FatalException 致命的なエラーが発生した場合
     * 
     */
    public static void main(String [] args) throws FatalException {
	// These defaults apply to any option not given on the command line; the port, user and
	// password defaults come from properties read when the class loads.
	TelleviaDaemonOptionAnalyzer opt = new TelleviaDaemonOptionAnalyzer(args,
		"TelleviaDaemon", TelleviaDaemon.DEFAULT_PORT, TelleviaDaemon.DEFAULT_DATABASE_NAME, TelleviaDaemon.DEFAULT_USER,
		TelleviaDaemon.DEFAULT_PASSWORD,
		TelleviaDaemon.DEFAULT_CONNECTION_LOG_DIRECTORY);
	// Help is checked only after a successful parse, so --help --bogus prints the usage to
	// standard error and exits with status 1, while --help alone prints it to standard output and
	// exits 0.
	if (opt.analyze() == false) {
	    opt.printHelp(System.err);
	    System.exit(1);
	} else if (opt.getHelp() == true) {
	    opt.printHelp(System.out);
	    System.exit(0);
	}
	
	// Created before anything calls ImplementationSwitches.instance(), both here and in every
	// ConnectionHandler constructor.
	ImplementationSwitches.createInstance();
	
	// ログディレクトリの設定
	File connectionLogDirectory = new File(opt.getConnectionLogDirectory());
	// The directory is checked or created only when connection logging is on; an existing
	// non-directory or a failed mkdirs ends the process with status 1.
	if (opt.getConnectionLog()) {
	    if (connectionLogDirectory.exists()) {
		if (connectionLogDirectory.isDirectory() == false) {
		    String err = "connection log directory [" + connectionLogDirectory + "] is not a directory";
		    System.err.println(err);
		    LogWriter.qwrite("FATAL", err);
		    System.exit(1);
		}
	    }
	    else {
		if (connectionLogDirectory.mkdirs() == false) {
		    String err = "Can't create connection log directory [" + connectionLogDirectory + "]";
		    System.err.println(err);
		    LogWriter.qwrite("FATAL", err);
		    System.exit(1);
		}
	    }
	}

	// pre/post checking
	try {
	    // Loading the driver class here means a missing driver stops the server with an unchecked
	    // exception before it listens; the backend choice mirrors the one in the ConnectionHandler
	    // constructor.
	    if (ImplementationSwitches.instance().isPostGISBackend() == true) {
		new PostgreSQLDatabaseConnectionFactory().loadClass();
	    } else if (ImplementationSwitches.instance().isMySQLBackend() == true) {
		new MySQLDatabaseConnectionFactory().loadClass();
	    } else {
		throw new RuntimeException("Unknown backend DBMS");
	    }
	} catch (DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException e) {
	    // The class-load failure is caught first so the log names the class that failed.
	    LogWriter.qwrite("FATAL", "Can't load class: " + e.getFailedClassName());
	    throw new RuntimeException("Can't load class: " + e.getFailedClassName());
	} catch (DatabaseConnectionException dce) {
	    LogWriter.qwrite("FATAL", "Can't load DB class");
	    throw new RuntimeException("Can't load DB class: " + dce.getMessage());
	}

    

	// DARUMAデーモン本体の作成と起動
	TelleviaDaemon daemon = new TelleviaDaemon(opt.getPortNumber(),
					       opt.getDatabaseName(),
					       opt.getUser(), 
					       opt.getPassword(),
					       opt.getGzipReceive(), 
					       opt.getGzipSend());
	// Both setters run before run, whose loop copies these fields into each handler.
	daemon.setDebug(opt.getDebug());
	daemon.setConnectionLog(opt.getConnectionLog(), connectionLogDirectory);
	// run returns only on failure, so reaching this check means the server could not start or
	// stopped on an I/O error.
	if (daemon.run() == false) {
	  System.exit(1);
	}
    }


    
    /**
     * DARUMAサーバ起動時のオプションを解析するクラス。
     *
     */
    static public class TelleviaDaemonOptionAnalyzer {
	/**
	 * Each option field starts at its default and analyze overwrites it; a later repeat of an
	 * option wins, so --port 1 --port 2 leaves 2.
	 */
	private String [] args;
	private String programName;
	private int portNumber;
	private String databaseName;
	private String user;
	private String password;
	
	private boolean helpFlag = false;
	private boolean debugFlag = false;
	private boolean connectionLogFlag = false;
	private String connectionLogDirectory = null;
	private boolean gzipReceiveFlag = false;
	private boolean gzipSendFlag = false;
	

	/**
	 * 本クラスのコンストラクタ。
	 * @param args 入力引数。Java仮想マシンに渡されたものをそのまま渡せばよい。
	 * @param programName 本プログラムのプログラム名。Linux等の場合、
	 *            程々に実際のプログラム名とするとよい。
	 * @param defaultPortNumber デフォルトのポート番号。入力引数でオプション指定がある場合は、
	 *            そちらが優先される。
	 * @param defaultDatabaseName デフォルトのDB名。入力引数でオプション指定がある場合は、
	 *            そちらが優先される。
	 * @param defaultUser デフォルトのユーザ名。入力引数でオプション指定がある場合は、
	 *            そちらが優先される。
	 * @param defaultPassword デフォルトのパスワード。入力引数でオプション指定がある場合は、
	 *            そちらが優先される。
	 * @param defaultConnectionLogDirectory 各コネクション（単位はコネクション）についての通信内容ログを
	 *            記録するディレクトリ。
	 */
	public TelleviaDaemonOptionAnalyzer(String [] args, String programName,
		int defaultPortNumber, String defaultDatabaseName,
		String defaultUser, String defaultPassword,
		String defaultConnectionLogDirectory) {
	    // The array is cloned, so later changes to the caller's array do not affect parsing.
	    this.args = args.clone();
	    this.programName = programName;
	    this.portNumber = defaultPortNumber;
	    this.databaseName = defaultDatabaseName;
	    this.user = defaultUser;
	    this.password = defaultPassword;
	    
	    this.connectionLogFlag = false;
	    this.connectionLogDirectory = defaultConnectionLogDirectory;
	}

	/**
	 * コンストラクタで設定された引数をもとに本オブジェクトを解析する。
	 * @return 解析に成功したか否か。解析が失敗した場合は本オブジェクトを再利用しない方がよい。
	 */
	public boolean analyze() {
	    // Options taking a value read args[i + 1] and advance i past it; numArgs counts the
	    // arguments after the current one, so a trailing --user with numArgs 0 fails the parse.
	    for (int i = 0; i < args.length; i++) {
		String arg = args[i];
		int numArgs = args.length - i - 1;
		if (arg.equals("--help")) {
		    helpFlag = true;
		} else if (arg.equals("--port")) {
		    if (numArgs < 1) {
			return false;
		    }
		    try {
			// A non-numeric value such as --port abc fails the parse; range checking is left to
			// PortNumberValidator in run.
			portNumber = Integer.parseInt(args[i + 1]);
			i++;
		    } catch (NumberFormatException e) {
			LogWriter.qwrite("ERROR", "invalid port number: ", args[i + 1]);
			System.err.println("invalid port number: " + args[i + 1]);
			return false;
		    }
		} else if (arg.equals("--database")) {
		    if (numArgs < 1) {
			return false;
		    }
		    databaseName = args[i + 1];
		    i++;
		} else if (arg.equals("--user")) {
		    if (numArgs < 1) {
			return false;
		    }
		    user = args[i + 1];
		    i++;
		} else if (arg.equals("--password")) {
		    if (numArgs < 1) {
			return false;
		    }
		    password = args[i + 1];
		    i++;
		} else if (arg.equals("--debug")) {
		    debugFlag = true;
		} else if (arg.equals("--gzip")) {
		    // --gzip is shorthand for giving both --gzip-receive and --gzip-send.
		    gzipReceiveFlag = true;
		    gzipSendFlag = true;
		} else if (arg.equals("--gzip-receive")) {
		    gzipReceiveFlag = true;
		} else if (arg.equals("--gzip-send")) {
		    gzipSendFlag = true;
		} else if (arg.equals("--connection-log")) {
		    connectionLogFlag = true;
		} else if (arg.equals("--connection-log-directory")) {
		    if (numArgs < 1) {
			return false;
		    }
		    // The same consume-the-next-argument step as the other value options, written with i
		    // advanced first.
		    i++;
		    connectionLogDirectory = args[i];
		} else {
		    // Parsing stops at the first unknown option, so any options after it are not read.
		    LogWriter.qwrite("invalid option: " + arg);
		    System.err.println("invalid option: " + arg);
		    return false;
		}
	    }
	    return true;
	}

	/**
	 * ヘルプ文の印字。
	 * analyze()メソッドの説明も参照のこと。
	 * @param out ヘルプ文出力先のストリーム
	 */
	public void printHelp(java.io.OutputStream out) {
	    // The usage text lists every option analyze accepts.
	    String mes = "";
	    mes += "Usage: " + programName + " [options]" + "\n";
	    mes += "Possible options are:\n";
	    mes += "      --help\n";
	    mes += "      --port PORT\n";
	    mes += "      --database DATABASE_NAME\n";
	    mes += "      --user USER_NAME\n";
	    mes += "      --password PASSWORD\n";
	    mes += "      --debug\n";
	    mes += "      --connection-log\n";
	    mes += "      --connection-log-directory DIRECTORY\n";
	    mes += "      --gzip\n";
	    mes += "      --gzip-receive\n";
	    mes += "      --gzip-send\n";
	    // The PrintStream is not closed, so the caller's stream stays open after the help is
	    // printed.
	    PrintStream p = new PrintStream(out);
	    p.print(mes);
	}

	/**
	 * --help オプションが指定されたか否か。
	 * @return --help オプションが指定されたか否か
	 */
	public boolean getHelp() { return helpFlag; }
	/**
	 * --port オプションにより指定されたポート番号。
	 * @return ポート番号
	 */
	public int getPortNumber() { return portNumber; }
	/**
	 * --database オプションにより指定された検索対象のデータベース名。
	 * @return データベース名
	 */
	public String getDatabaseName() { return databaseName; }
	/**
	 * --user オプションにより指定されたユーザID。
	 * @return ユーザID
	 */
	public String getUser() { return user; }
	/**
	 * --password オプションにより指定されたパスワード。
	 * @return パスワード文字列
	 */
	public String getPassword() { return password; }
	
	/**
	 * --debug オプションが指定されたか否か。
	 * @return --debug オプションが指定されたか否か
	 */
	public boolean getDebug() { return debugFlag; }
	/**
	 * --gzip-receive オプションが指定されたか否か。
	 * @return --gzip-receive オプションが指定されたか否か
	 */
	public boolean getGzipReceive() { return gzipReceiveFlag; }
	/**
	 * --gzip-send オプションが指定されたか否か。
	 * @return --gzip-send オプションが指定されたか否か
	 */
	public boolean getGzipSend() { return gzipSendFlag; }

	/**
	 * Whether --connection-log was given; main creates or checks the directory only when it was.
	 */
	public boolean getConnectionLog() { return connectionLogFlag; }
	/**
	 * The --connection-log-directory value, or the default passed to the constructor; main turns
	 * it into a File even when logging is off.
	 */
	public String getConnectionLogDirectory() { return connectionLogDirectory; }
    }
    
}
