/*
 * Serves one accepted connection. The constructor opens a database-backed storage manager. Then
 * run, holding a lock shared by every instance, layers buffering, optional gzip, encoding
 * conversion and tee streams over the socket and hands both ends to a SOAP WFS processor. Each
 * output wrapper is recorded in outputStreamList as it is built, innermost first, so
 * closeAllOutputStream can flush and close them from the outside in. On an I/O failure a SOAP
 * fault is written through the same output chain, and the finally block closes storage, outputs
 * and input on every exit.
 */
package tellevia.server;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.sql.PostgreSQLDatabaseConnectionFactory;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.storage_manager.StorageException;
import tellevia.util.EncodingConversionOutputStream;
import tellevia.util.FatalException;
import tellevia.util.Itk;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;
import tellevia.util.TeeInputStream;
import tellevia.util.TeeOutputStream;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.wfs.SOAPWFSProcessor;
import tellevia.xml.util.XMLFormatConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * TELLEVIA server(TELLEVIA daemon)が受け入れたtransaction一個ごとに
 * 生成され、このインスタンスが受け入れたtransactionを処理する。
 * 実際には、WFS transaction処理をこのインスタンス内でWFSProcessorを生成し、
 * 実行している。
 */
public class ConnectionHandler implements Runnable {
  /**
   * コネクションのロックのためのマスター
   */
  private static Object lock = new Object();
  /**
   * コネクションの入力
   */
  private InputStream in;
  /**
   * コネクションの出力
   */
  private OutputStream out;
  /**
   * ダルマサーバに対するリクエストコネクションで使用しているOutputStream
   */
  private List<OutputStream> outputStreamList = new ArrayList<OutputStream>();
  
  /**
   * WFSProcessorに対するバックエンドと成るDBMSStorageManager
   */
  private DBMSStorageManager storage;

  /**
   * デバッグ用文字列
   */
  private String debugTag;
  
  /**
   * デバッグフラグ
   */
  private boolean debug = false;
  
  /**
   * IO ロギングフラグ
   */
  private boolean ioLog = false;
  
  /**
   * IO ロギング用ディレクトリ
   */
  private File ioLogDirectory = null;
  
  /**
   * 受信データをgzipにより展開するかどうかのフラグ
   */
  private boolean compressReceiveStreamByGzip = false;

  /**
   * 送信データをgzipにより圧縮するかどうかのフラグ
   */
  private boolean compressSendStreamByGzip = false;
  
  /**
   * Set by the daemon from a counter starting at 0; here it only names the I/O log files.
   */
  private long connectionID = -1;

  /**
   * ConnectionHandlerを生成する。
   * ConnectionHandlerはWFSProcessorを生成しこれで渡す。
   * WFSProcessorはtransactionを実際に処理するオブジェクトであり、
   * WFSProcessorはこのコンストラクタで引数として渡されるInputStreamから入力を読み込み、 
   * 同様に引数で渡されるOutputStreamにtransactionの結果としてXMLデータを書き出す。
   * WFSProcessorに対するバックエンドDBMSはDBMSStorageManagerを介して接続されることになり、
   * 引数databaseName, user, passwdによって接続先を決定する。
   * @param in 新規の受け入れコネクションprocessのinputストリーム
   * @param out 新規の受け入れコネクションprocessのoutputストリーム
   * @param databaseName 使用するdatabase名
   * @param user usernameとなる文字列
   * @param passwd userのpassword文字列
   * @param compressReceiveStreamByGzip 受信データをgzipにより展開するかどうかのフラグ
   * @param compressSendStreamByGzip 送信データをgzipにより圧縮するかどうかのフラグ
   * @param debugTag log出力用のマーカ
   * @param debug デバッグストリームを出力させるか否かを決定するフラグ
   * @param ioLog 入出力をファイルに記録するか否かを決定するフラグ
   * @param ioLogDirectory 入出力ログを書き出すディレクトリ
   * @param connectionID コネクションの識別番号
   * @throws DatabaseConnectionException DBMSとのコネクションの確立に失敗した場合。理由を付して例外が送出される。コネクションの確立に失敗した場合、新規にWFSProcessorが生成される場合はこの例外が発生し、以降のprocessは行わない。
   */
  public ConnectionHandler(InputStream in, OutputStream out, 
			   String databaseName, String user, String passwd, boolean compressReceiveStreamByGzip, 
			   boolean compressSendStreamByGzip, String debugTag, boolean debug, boolean ioLog,
			   File ioLogDirectory, long connectionID
			   ) throws DatabaseConnectionException {
    this.in = in;
    this.out = out;
    // The raw socket stream is recorded first, so it is the last one flushed and closed.
    this.outputStreamList.add(this.out);
    this.debugTag = debugTag;
    this.debug = debug;
    this.ioLog = ioLog;
    this.ioLogDirectory = ioLogDirectory;
    this.connectionID = connectionID;
    this.compressReceiveStreamByGzip = compressReceiveStreamByGzip;
    this.compressSendStreamByGzip = compressSendStreamByGzip;
    
    DatabaseConnection backendDB;
    // The backend is chosen from the process-wide switches, with PostGIS checked before MySQL;
    // this runs on the constructing thread, so a slow connect holds up that thread.
    if (ImplementationSwitches.instance().isPostGISBackend() == true) {
      backendDB = new PostgreSQLDatabaseConnectionFactory().create();
    } else if (ImplementationSwitches.instance().isMySQLBackend() == true) {
      backendDB = new MySQLDatabaseConnectionFactory().create();      
    } else {
      throw new DatabaseConnectionException("Unknown backend DBMS");
    }
    storage = new DBMSStorageManager(backendDB);
    try {
      // A connect failure propagates unchanged, which lets the daemon close the accepted socket
      // and keep accepting.
      storage.connect(databaseName, user, passwd);
    } catch (DatabaseConnectionException e) {
      // this DatabaseConnectionException will not be wrapped.
      throw e;
    }
    
    // tellevia.run_mode が read-only の場合は読み取り専用にする
    boolean isReadOnly = PropertyReader.getProperty("tellevia.run_mode", "normal").equals("read-only");
    try {
      // Only the exact value read-only enables read-only mode; any other value, including the
      // default normal, leaves writes allowed. A StorageException is wrapped so the constructor
      // throws a single checked type.
      storage.setReadOnly(isReadOnly);
    } catch (StorageException e) {
      throw new DatabaseConnectionException(e);
    }
  }
  
  /**
   * ConnectionHandler処理の本体となるメソッド。{@link Runnable#run()}実装。
   * ロックを取得して {@link #runImplement()} を呼び出すだけ。
   */
  public void run() {
    // The lock is static, so all handlers started through run process their requests one at a
    // time, even though the daemon gives each its own thread; the Close line is logged even when
    // runImplement throws an unchecked exception.
    synchronized(lock) {
      try {
	LogWriter.qwrite("INFO", "[" + Itk.getCurrentTimeStr() + "] ",
			 "Open  :", this.debugTag);
	runImplement();
      } finally {
	LogWriter.qwrite("INFO", "[" + Itk.getCurrentTimeStr() + "] ",
			 "Close :", this.debugTag);
      }
    }
  }

  /**
   * 実際の処理を行う。
   * WFSProcessor オブジェクトを生成し引数で与えられた
   * InputStreamを渡す。
   * WFSProcessorの出力先を
   * （ログ出力などのための加工を施したが）
   * socketの出力におき、XML出力が入力のうけ入れと平行に構成される。
   * このメソッド自身は検査例外を呼び出し元に伝播させない。
   * 入出力エラーのメッセージは出力側ソケットを介してXMLとしてコネクションの反対側に通知される。
   */
  public void runImplement() {
    // The fields in and out are replaced by each wrapper in turn, so the catch and finally blocks
    // below work on the outermost streams.
    try {
      in = new BufferedInputStream(in);
      // Output chain from the socket outward: buffer, optional gzip, optional encoding conversion,
      // optional debug tee, optional log tee; the processor writes to the last one built.
      out = new BufferedOutputStream(out);
      this.outputStreamList.add(out);

      // ダルマサーバがgzipでデータを送信する場合
      if (this.compressSendStreamByGzip) {
        // outに加工を施そうとする。
        out = new GZIPOutputStream(out); // ここで変換されるoutは出力にgzipがかけられる。
        // Recorded so closeAllOutputStream can call finish, which writes the gzip trailer before
        // the lower layers are flushed.
        this.outputStreamList.add(out);
      }	
      // The encoding conversion sits outside gzip, so it converts the XML text and not the
      // compressed bytes.
      out = get_ostream(out);
    	
      // ダルマサーバがgzipで受信したデータを展開して使用する場合
      if (this.compressReceiveStreamByGzip) {
        // inに加工を施そうとする。
  	in = new GZIPInputStream(in); // ここで変換されるinはgzipされたストリームからの入力が解凍される。
      }
      
      // デバッグのためにデータ中継用のstreamを用意する
      if (this.debug) {
        in = new TeeInputStream(in,  System.out, false);
        // The debug tees sit outside gzip, so the console shows the decompressed request and the
        // response before encoding conversion and compression.
        out = new TeeOutputStream(out, System.out, false);
        this.outputStreamList.add(out);
      }
      
      // IOログ用データ中継用のストリームを作成
      if (this.ioLog) {
	// コネクションからのリクエストを取得するためのストリーム用
	String fileNameBase = "log-" + this.connectionID;
	// With I/O logging on, connection 2 writes log-2-from-client and log-2-to-client in
	// ioLogDirectory, and FileOutputStream replaces existing files with those names. The log tees
	// are the outermost layers, so both files hold uncompressed text, and the response appears as
	// the processor wrote it.
	OutputStream inputLogFile = new FileOutputStream(new File(this.ioLogDirectory, fileNameBase + "-from-client"));
	// コネクションへのレスポンスを取得するためのストリーム用
	OutputStream outputLogFile = new FileOutputStream(new File(this.ioLogDirectory, fileNameBase + "-to-client"));
	
	in = new TeeInputStream(in, inputLogFile, true);
	out = new TeeOutputStream(out, outputLogFile, true);
	this.outputStreamList.add(out);
      }

      // The processor reads the request from the outermost input and writes its response to the
      // outermost output, using the storage opened by the constructor.
      SOAPWFSProcessor p = new SOAPWFSProcessor();
      p.setDebugTag(this.debugTag);
      p.process(in, out, storage);
      try {
        // A close failure here skips the explicit stream closes and goes to the
        // DatabaseConnectionException handler; the finally block still closes everything.
        storage.close();
      } catch (DatabaseConnectionException e) {
        throw e;
      }
      this.closeAllOutputStream();
      in.close();
    // 以下の try/catch/finally ブロックは上記のprocess処理において
    // XMLパースの途中で例外に遭遇したときの後処理なので reenterant に見える
    } catch (IOException e) {
      try {
            // this.out is the outermost wrapper, so the fault gets the same encoding, gzip and tee
            // treatment as a normal response, and it reaches the socket when the finally block
            // flushes the chain. If building or printing the fault fails, only the stack trace is
            // printed.
            XMLFormatConverter.print(new SOAPFaultDocumentBuilder(e).newDocument(), this.out);
	} catch (ParserConfigurationException pe) {
	  pe.printStackTrace();
	  // 文字列を直接記述しないこと
	} catch (TransformerException te) {
	  te.printStackTrace();
	}
      } 
      catch (DatabaseConnectionException dce) {
	// Database and fatal errors are only printed; no fault document is sent to the client for
	// them.
	dce.printStackTrace();
      } catch (FatalException e) {
	e.printStackTrace();
      } finally {
	// Runs on every exit, including an unchecked exception from get_ostream, so storage and the
	// connection streams are released; each step has its own catch so one failure does not skip
	// the others.
	try {
	  storage.close();
	} catch (DatabaseConnectionException e) {
	  e.printStackTrace();
	}

	try {
	  this.closeAllOutputStream();
	} catch (IOException e) {
	  e.printStackTrace();
	}

	try {
	  in.close();
	} catch (IOException e) {
	  e.printStackTrace();
	}
      }
  }
  
  /**
   * 保存されているすべてのOutputStreamオブジェクトをclose()し、必要に応じてフラッシュをかける。
   * @throws IOException このメソッドを呼び出す元メソッドで捕捉などの処理を行う必要がある。
   */
  private void closeAllOutputStream() throws IOException {
	// 閉じる前に、外側のストリームから順にflushし、gzipストリームはfinishしておく
	  for (int i=this.outputStreamList.size()-1; i >= 0; i--) {
	    // Walking from the last recorded wrapper inward pushes each layer's buffered bytes into
	    // the next one before that one is flushed; finish then writes the gzip trailer into the
	    // buffer below, which later iterations flush to the socket.
	    OutputStream ostr = outputStreamList.get(i);
	    ostr.flush();
	    if (ostr instanceof GZIPOutputStream) 
		((GZIPOutputStream)ostr).finish();
	}

	for (int i=this.outputStreamList.size()-1; i >= 0; i--) {
	  OutputStream ostr = outputStreamList.get(i);
	  // Closing starts only after every layer is flushed and finished, and it also goes from the
	  // outside in.
	  ostr.close();
	}	  
  }
  
  /**
   * Static, so the non-UTF-8 warning is logged once per JVM rather than once per connection.
   */
  private static Boolean cEncodingWarned = false;
  
  private OutputStream get_ostream(OutputStream raw) {
      String encoding = System.getProperty("file.encoding");
      OutputStream enc;
      // Only utf-8 or utf8, in any case, skip conversion; any other default such as ISO-8859-1
      // gets a conversion layer.
      if ( encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf8") ) {
	  enc = raw;
      } else { /* assume change case */
	  if ( ! cEncodingWarned ) {
	      LogWriter.qwrite("WARN", "I/O encoding is not UTF-8. Applies trivial encoding conversion.");
	      cEncodingWarned = true;
	  }

	  try {
	      // The converter is recorded in outputStreamList so it is flushed before the gzip or
	      // buffer layer beneath it.
	      enc = new EncodingConversionOutputStream(raw, "utf-8");
	      outputStreamList.add(enc);
	  } catch (UnsupportedEncodingException uee) {
	      LogWriter.qwrite("FATAL", "Encoding name error. Message: ", uee.getMessage());
	      // An unknown encoding name ends the handler with an unchecked exception; the finally
	      // block in runImplement still closes the storage and streams.
	      throw new RuntimeException();
	  }
      }
      return enc;
  }

}
