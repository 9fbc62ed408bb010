/*
 * Switches the product between a PostgreSQL and a SQL Server database and creates and prepares
 * that database. The switch can be driven from a console menu, a Swing GUI or seven install-wizard
 * arguments. main refuses to run on a secondary load-balancer node or while the server is up, then
 * calls initWield, which sets the shared isSCP flag. It may then ask the user to note the
 * PostgreSQL password and picks a mode. Switching swaps database_params.conf with its "_pgsql" or
 * "_mssql" copy and rewrites the url, username and encrypted password in it. createDB connects
 * over JDBC, creates the database or compares the build stored in an existing one, and prepares
 * SQL Server with a master key. It returns a text message whose substrings the callers test to
 * decide success.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.db.adapter.mssql.SDMssqlDBAdapter;
import com.manageengine.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.manageengine.servicedesk.security.VulnerabilityUtil;
import com.manageengine.servicedesk.utils.FIPSUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.exception.DataBaseException;
import com.zoho.mickey.tools.ChangePassword;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every entry point is static except initWield, update, updateDBConfigFile, saveMasterKeyPassword,
 * updateDBConfigInLB and getModifiedColumnForScharType. Those are called on short-lived instances
 * that carry no state of their own beyond serverPath.
 */
public class ChangeDBServer {
	/**
	 * Shared logger for every method. main switches it to GUI display with setGUI(true) before any
	 * message is shown, so later messages appear in the matching mode.
	 */
	private static final StandaloneLogger STANDALONELOGGER;
	 /**
	  * Set once by the static block below from the os.name property. It decides whether the
	  * Windows-authentication menu appears and whether the .bat or .sh script name is shown.
	  */
	 private static boolean IS_WINDOWS_OS;
	/**
	 * Product root directory, read once when an instance is built. initWield uses it for the
	 * licence search path and for the validation call.
	 */
	private String serverPath = SDDataManager.getInstance().getRootDir();
	
	static {
          // A failure to build the logger is rethrown unchecked, so class initialization fails and
          // no method of the class can run without it.
          try {
              STANDALONELOGGER = new StandaloneLogger("ChangeDBServer_", false, true);
          }
          catch (final Exception e) {
              throw new RuntimeException(e);
          }
      }
	  /**
	   * Same root directory captured at class load. Every conf path in updateDBConfigFile and
	   * updateDBParams is built from it plus SEPARATOR.
	   */
	  private static final String SERVER_HOME = SDDataManager.getInstance().getRootDir();
	  private static final String SEPARATOR = File.separator;
	  /**
	   * Stays false until initWield matches the product name. changePostgresDBUserDefaultPassword
	   * and showMessageToNotePGPassword read it to choose which admin user name to check or to
	   * show.
	   */
	  private static boolean isSCP = false;
	
	static {
        // Matching is case-insensitive through toLowerCase, so any os.name containing "windows",
        // such as "Windows Server", sets the flag.
        String osname = System.getProperty("os.name");
        osname = osname.toLowerCase();
        if (osname.indexOf("windows") != -1) {
            IS_WINDOWS_OS = true;
        }
        else {
            IS_WINDOWS_OS = false;
        }
    }
	  
	public static boolean getIsWindowsOS(){
    	return IS_WINDOWS_OS ;
    	}
	
	/**
	 * Sets up the licence helper with the en/US locale, the "license" bundle and the conf folder
	 * as search path, then validates the licence against serverPath. A failure is only logged,
	 * which leaves isSCP false and lets the caller continue.
	 */
	public void initWield(){
		try{
   		   	Wield wield= Wield.getInstance();
   		   	wield.setLocale("en","US");
   		   	wield.setBundleName("license");
   		   	wield.setSearchPath(serverPath+File.separator+"conf");
   		   	wield.validateInvoke("License Agreement",serverPath, false, "lib",true);
   		   	// The product name from the licence decides the variant flag. It must be read after
   		   	// validateInvoke has run.
   		   	isSCP = "AdventNet ManageEngine SupportCenter Plus".equals(wield.getProductName());
   		}catch(Exception exc){
   			STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while initializing license", true, true, exc, false);
   		}
	}
   
    /**
     * The argument count picks the mode. Zero opens the GUI. One "--console" opens the console
     * menu, and any other single argument opens the GUI. Seven key=value arguments form an
     * unattended install-wizard run that ends in System.exit. Any other count passes the checks
     * and then does nothing.
     */
    public static void main(String[] args) throws Exception{
    	// Only the primary node of a load-balanced setup may change the database, so a secondary
    	// node exits with status 1 before any other work.
    	if (AELoadbalancerUtil.getInstance().isEnabledFromFile() && !AELoadbalancerUtil.getInstance().isPrimaryFromFile()) {
            ConsoleOut.println("-------------- Load Balancer Configured -------------");
            ConsoleOut.println("- Change DB Server is allowed in primary instance only -");
            ConsoleOut.println("-----------------------------------------------------");
            System.exit(1);
        }
    	          
    	// Messages go to dialogs unless the run is console-only. The seven-argument wizard run
    	// also keeps console output, because it is neither zero arguments nor a single one.
    	if( args.length==0 || (args.length == 1 && !"--console".equals(args[0].trim())) ){
    		STANDALONELOGGER.setGUI(true);
        }
    	// A running server keeps its database open, so the tool stops here with a message and no
    	// exit code.
    	if(new SDClientUtil().isServerAlreadyRunning()){
    			STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Server is running please shutdown and try again", true, true, null, false);
    			return;
    	}
        // initWield must run before the password notice below, because that notice reads isSCP to
        // name the admin user.
        new ChangeDBServer().initWield();
      
      // A seventh argument "--skipPgPwdMessage" suppresses the notice. Wizard runs count as
      // console runs, so the yes/no answer is read from standard input rather than from a dialog.
      if(!(args.length == 7 && "--skipPgPwdMessage".equals(args[6].trim())) && isBundledPG()){
    	  boolean isConsole = (args.length == 7 || (args.length==1 && "--console".equals(args[0].trim())));
    	  showMessageToNotePGPassword(isConsole);
        }  
	    	if(args.length==1){ 
	    		if("--console".equals(args[0].trim())){ 
	    			new ChangeDBServer().update();
				    	          }else{
					  ChangeDBServerGUI.main(args);
				    	}
	    	}else if(args.length==7){
	    		// Arguments 3 and 4 may have an empty value. For example "user=".split("=") yields
	    		// only ["user"], so the length-1 check turns it into "". The other arguments take
	    		// element [1] directly and so need a non-empty value.
	    		String[] tmp=args[3].split("=");
	    		String username = tmp.length==1?"":tmp[1].trim();
	    		tmp=args[4].split("=");
	    		String pwd = tmp.length==1?"":tmp[1].trim();
	    		// Under FIPS mode a PostgreSQL password shorter than 16 characters ends the wizard
	    		// run with status 1 before any file is touched.
	    		if (FIPSUtil.isFIPSModeEnabled() && pwd.length() < 16 && "postgres".equalsIgnoreCase(args[0].split("=")[1].trim())) {
	                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "FIPS Error :: The Password Provided needs to be at least 16 characters, when FIPS Mode Enabled.", false, true, null, true);
	                System.exit(1);
	            }
	    		// The configuration file is rewritten first, and only then is the database
	    		// created. The wizard exit code therefore reports the creation result while the
	    		// file already points at the new server.
	    		new ChangeDBServer().updateDBConfigFile(args[0].split("=")[1].trim(),args[1].split("=")[1].trim(),args[2].split("=")[1].trim(),username,pwd,args[5].split("=")[1].trim(), false);
	    		STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
				createDBFromInstallWizard(args[0].split("=")[1].trim(),args[1].split("=")[1].trim(),args[2].split("=")[1].trim(),username,pwd,args[5].split("=")[1].trim());
	    	
	    	}else if(args.length==0){
	    		// With no arguments the GUI owns the whole flow, so main returns at once.
	    		ChangeDBServerGUI.main(args);
	    		return;
	    	}
	   
    	 
    }
    
    /* createDBFromInstallWizard() This method used for Installation Wizard. 
	 * It creates the database and exits with a status code
	 * that tells the installation wizard the result*/
    public static void createDBFromInstallWizard(String stype,String server,String port,String user,
    		String pword,String dbName) throws Exception{
    	String message=null;
    	// An exception thrown by createDB is turned into its message text, so the substring tests
    	// below cover thrown failures as well as returned ones.
    	try{
    		message=createDB(stype, server, port, user, pword,dbName);
    	}catch(Exception ex){
    		message = ex.getMessage();
    	}
    	// The exit status is picked by matching substrings of createDB's message text. Rewording
    	// those messages in createDB changes what the calling wizard sees. Exit 1 means the build
    	// did not match or the database already exists, and 2 means any other outcome. The
    	// "Already ... DB is available" text matches here only when the database name is
    	// Servicedesk, because createDB puts the name inside that text. Success is a "Database
    	// created" text with no "Database server not configured" after it.
    	if(message.contains("Database created") && !message.contains("Database server not configured")){
    		System.exit(0);
    	}else if(message.contains("Database server not configured because the database server is compatible to build") || message.contains("Already Servicedesk DB is available")){
    		System.exit(1);
    	}else {
    		System.exit(2);
    	}
    	
    }
    
    /* createDB() This method used to create Service Desk product database and prepare .
	 * This method will initalize the db connection and call execute sql to create the db and 
	 * it calls prepare sql to prepare the db*/  
    public static String createDB(String stype,String server, String port, String user, String pword, String dbName) throws Exception{
    	// Delegates with no master key and with SQL authentication. The console PostgreSQL path
    	// and the install wizard use this overload.
    	return createDB(stype,server, port, user,pword, dbName, null, false);
    }
    
    /**
     * Returns a message rather than a status. It starts with "Database created" on success, and
     * failures add "Database server not configured". It first tries CREATE DATABASE. If that fails
     * while a connection is open, it reconnects to the named database and compares its stored
     * build with the installed one. After that SQL Server databases are prepared with the master
     * key, and PostgreSQL may have its default password replaced.
     */
    public static String createDB(String stype,String server, String port, String user, String pword, String dbName, String masterKey, boolean isWindowsAuth) throws Exception{
    	String message="", warning="", dbUrl = null;
        Connection conn=null;
        Statement stmt = null;
    	boolean dbConfsuccess = true;
        String dataBase = dbName;
        // Help page address appended to the message when database preparation fails with a
        // DataBaseException.
        String url="https://help.vendor.example/database-errors-troubleshoot.html";
        STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);
        STANDALONELOGGER.recordAndDisplayinfo("Database = "+dataBase, false);
        STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);
        
        // A null name fails before any connection is made.
        if(dataBase==null){
			throw new Exception("Unknown product [ "+dataBase+" ]");
		}
        try{
    		// The SQL Server URL names no database, so CREATE DATABASE runs at server level. The
    		// PostgreSQL URL names the target database itself.
    		if("mssql".equals(stype)){
            	dbUrl = getConnectionURL(stype,server, port, null,isWindowsAuth);
            }else{
            	dbUrl = getConnectionURL(stype,server, port, dataBase,isWindowsAuth);
            }
            conn = DriverManager.getConnection(dbUrl, user, pword);
            // The version check is skipped when ConnectionUtil.checkAzureSQL reports true. Major
            // version 13 is the lowest accepted, and a metadata failure reads as 0, so it is
            // rejected too. The returned text holds no "Database server not configured", which is
            // why update tests this text separately.
            if("mssql".equals(stype) && !ConnectionUtil.checkAzureSQL(conn)){
                int version = checkMssqlVersion(conn);
                if(version<13) {
                	if (conn != null && !conn.isClosed()) {
                    conn.close();
                	}
                    return "Microsoft SQL Server versions prior to 2016 is not supported. "
                    		+ "Please upgrade to a supported version.\n"
                    		+ "You can find the supported SQL versions here \n"
                					+" https://help.vendor.example/introduction/service-desk-system-requirements.html%24sql";
                }
            }


            // The name is joined straight into the SQL text, so it must already be a valid
            // identifier for the target server.
            stmt = conn.createStatement();
        
            // create the database
            stmt.executeUpdate("create database "+dataBase);
           	message = "Database created ";
           	// Returning here still runs the finally block below, which closes the statement and
           	// the connection.
           	if("mssql".equals(stype) &&  !ConnectionUtil.checkMssqlCompatibilityLevel(conn,dataBase)){
        		return "Database server not configured because the database compatibility level is less than 130. Please set the compatibility level to 130 or above and try again.";
        	}
             
        }
        catch(Exception e)
        {
        	// Every failure in the try lands here, including a database that already exists. The
        	// driver's text becomes the message. When the first connection was never made, conn is
        	// null and that text is returned unchanged.
        	message = e.getMessage();
        	 if (conn != null && !conn.isClosed()) {
              
              conn.close();
              // Reconnects with the database named in the URL so that its GLOBALCONFIG table can
              // be read.
              dbUrl = getConnectionURL(stype,server, port, dataBase,isWindowsAuth);
              conn = DriverManager.getConnection(dbUrl, user, pword);
              stmt = conn.createStatement();
              
              if("mssql".equals(stype) &&  !ConnectionUtil.checkMssqlCompatibilityLevel(conn,dataBase)){
          		return "Database server not configured because the database compatibility level is less than 130. Please set the compatibility level to 130 or above and try again.";
          	}
              
              // "NA" on both sides means no build comparison takes place unless a matching row is
              // found.
              String installedSDPBuildNo = "NA";
	          String databaseBuildNo = "NA";
	          String productName=SDDataManager.getInstance().getProductName();
	          STANDALONELOGGER.recordAndDisplayinfo("productName : "+productName, false);
              ResultSet rs = null;
              try
              {
            	  // Only the first row is read. ORDER BY PARAMETER puts NEW_BUILD_NO before
            	  // REMOTESERVER_BUILD, so NEW_BUILD_NO wins when both rows exist.
            	  rs = stmt.executeQuery("SELECT PARAMETER,PARAMVALUE FROM GLOBALCONFIG WHERE CATEGORY IN ('BuildNumber','DISTRIBUTEDASSETSCANINFO') AND PARAMETER IN ('NEW_BUILD_NO','REMOTESERVER_BUILD') ORDER BY PARAMETER");
	              if (rs.next()){
	            	  if("NEW_BUILD_NO".equals(rs.getString("PARAMETER"))){
	            		  databaseBuildNo = rs.getString("PARAMVALUE");
	            	  }else if("ManageEngine AssetExplorer".equals(productName)){
	            		  String remoteServerBuild=rs.getString("PARAMVALUE");
	            		  remoteServerBuild = (remoteServerBuild != null && remoteServerBuild.contains("-")) ?(remoteServerBuild.split("-")[1]):remoteServerBuild;
	            		  databaseBuildNo = remoteServerBuild;
	            	  }
	              }
            	  rs.close();
            	  // The installed build number is read with SDDataManager set to standalone mode.
            	  SDDataManager.setStandAlone(Boolean.TRUE);
	              installedSDPBuildNo = SDDataManager.getInstance().getBuildNumber();
              }
              catch(Exception ex)
              {
            	  // A failed query, such as a database without GLOBALCONFIG, replaces the driver
            	  // text with this notice. The build stays "NA", so no comparison follows.
            	  message="\nAlready "+dataBase+" DB is available";
            	  STANDALONELOGGER.recordAndDisplayMessage(Level.WARNING, "", false, true, ex, false);
              }finally{
            	  if(rs != null && !rs.isClosed()){
                      rs.close();
                  }
              }
              // Equal builds after trimming replace the error text with "\nDatabase created". For
              // example a stored build of 14300 against an installed 14300 counts as created. A
              // stored 14200 against an installed 14300 appends the not-configured text and sets
              // dbConfsuccess to false.
              if(databaseBuildNo != null && !("NA".equals(databaseBuildNo)))
	            {
            	  STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);
            	  STANDALONELOGGER.recordAndDisplayinfo("Product version from Installed location : "+installedSDPBuildNo, false);
            	  STANDALONELOGGER.recordAndDisplayinfo("Product version from database server : "+databaseBuildNo, false);
            	  STANDALONELOGGER.recordAndDisplayinfo("\n========================================================", false);
	            	
            	  if(installedSDPBuildNo != null && (databaseBuildNo.trim()).equals(installedSDPBuildNo.trim()))
	                {
	                	message="\nDatabase created";
	               	}
	                else
	                {
	                	message = message+"\n Database server not configured because the database server is compatible to build "+databaseBuildNo+" and\nnow you are installed "+installedSDPBuildNo+" build \nPlease Install the build "+databaseBuildNo+" and then try.";
	                	// A false flag stops the SQL Server preparation step below from running
	                	// against a database of another build.
	                	dbConfsuccess = false;
	                }
	           	}//end of build check
              }
        }
        finally {
        	// The statement and the connection are closed in separate try blocks, so a failure
        	// closing the first still lets the second close.
        	try {  
		         if (stmt != null) {
		               stmt.close();
		         }
        	 } catch (Exception e) {
        	    	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing statement", false, true, e, false);
        	 }
              
        	try {
        	     if (conn != null) {
        	    	 conn.close();
        	     }
        	 } catch (Exception e) {
        	    	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing statement", false, true, e, false);
        	 } 
        }
        
        
        // Preparation also runs in the "Already ... DB is available" case, because that path
        // leaves dbConfsuccess true.
        if(dbConfsuccess && "mssql".equals(stype)){
        	try{
        		dbUrl = getConnectionURL(stype,server, port, dataBase,isWindowsAuth);
        		conn = DriverManager.getConnection(dbUrl, user, pword);
        		stmt = conn.createStatement();
        		
        		// masterKey arrives encrypted. update encrypts it before the call, and it is
        		// decrypted here for use in SQL and in the adapter settings.
        		String newMasterKey=CryptoUtil.decrypt(masterKey);
        		
        		Properties dbProps;
        		try {
					// The mssql persistence settings are loaded and extended so the adapter opens
					// the master key with this password. A failure is logged and rethrown into the
					// outer catch, which turns it into a not-configured message.
					PersistenceInitializer.loadPersistenceConfigurations();
					
					 dbProps = PersistenceInitializer.getConfigurationProps("mssql");
					String val = dbProps.getProperty("sqlgenerator");
					dbProps.setProperty("SQLGeneratorName", val);
					dbProps.setProperty("masterkey.open", "true");					
					dbProps.setProperty("masterkey.password", newMasterKey);
				} catch (Exception e) {
					STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error loading persistence configuration", false, true, e, false);
					throw e;
				}
        		// The adapter must be initialized with these properties before prepareDatabase,
        		// and the master key is opened afterwards on the same connection.
        		final SDMssqlDBAdapter db = new SDMssqlDBAdapter();
				db.initialize(dbProps);
        		db.prepareDatabase(conn);
        		// quotes are doubled so the key stays a single SQL string literal
        		db.execute(stmt, "OPEN MASTER KEY DECRYPTION BY PASSWORD = '"+(newMasterKey == null ? null : newMasterKey.replace("'", "''"))+"';");
        		// A success message reads "Database created  and prepared." or "\nDatabase created
        		// and prepared.", depending on which path set it.
        		message=message + " and prepared.";
        		message=message+warning;

        	}
			catch(DataBaseException d)
        	{
				// A DataBaseException error code is mapped to a name by errorMessages and appended
				// after any earlier text, together with the help address.
				if(d.getMessage() != null){
					STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while preparing database", false, true, d, false);
				}
				message=message+"\n Database server not configured. "+errorMessages(d.getErrorCode())+"\n For more info, go to "+url;
        	}
        	catch(Exception e)
        	{
				// Other failures replace the whole message, so an earlier "Database created" is
				// dropped. A decryptor mismatch gets its own text about a wrong master key
				// password.
				message="\n Database server not configured. ";
				if(e.getMessage().contains("The key is not encrypted using the specified decryptor")){
					message = message+"The entered Master Key password is invalid to access the database.\n For more details visit https://help.vendor.example/ear-faqs.html";
				} else {
					message=message+e.getMessage();
				}
				STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while preparing database", false, true, e, false);
			}
			finally {
	             // The statement and connection are closed only while the connection is still
	             // open.
	             if (conn != null) {
	            	 if (!conn.isClosed()) {
	            		stmt.close();
	                  	conn.close();
	                 }
	             }
	        }
        	
        }
        
        // Only a PostgreSQL setup that did not fail gets the default-password step. It appends a
        // note, or nothing when no change applies.
        if("postgres".equals(stype) && !message.contains("Database server not configured")){
        	message = message + changePostgresDBUserDefaultPassword (user,pword) ;
        }
        
        return message;
    }
    
    public static String getConnectionURL(String stype,String server, String port, String database, boolean isWindowsAuth) throws Exception
    {
    	String dbUrl = null;
        if ("mssql".equals(stype)) {
            if (database == null) {
                dbUrl = "jdbc:sqlserver://" + server + ":" + port+ ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            } else {
                dbUrl = "jdbc:sqlserver://" + server + ":" + port + ";databaseName=" + database+ ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            }

            // Each fragment ends in ";", so the parameters appended after it stay separated.
            if (isWindowsAuth) {
                dbUrl = dbUrl + "integratedSecurity=true;";
            }
            // FIPS mode requires an encrypted connection that validates the server certificate.
            // Otherwise encryption is off and any certificate is accepted.
            if (FIPSUtil.isFIPSModeEnabled()) {
                dbUrl += "encrypt=true;trustServerCertificate=false;";
            } else {
                dbUrl += "encrypt=false;trustServerCertificate=true;";
            }
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if ("postgres".equals(stype)) {
            if (database == null) {
                dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
            } else {
                dbUrl = "jdbc:postgresql://" + server + ":" + port + "/" + database;
            }
         Class.forName("org.postgresql.Driver");   
         }
    	return dbUrl;
    }
    
   /**
    * Returns "yes" when a connection opens, otherwise a readable reason. The SQL Server URL
    * ignores db, and Windows authentication connects with no user or password.
    */
   public static String isDBServerRunning(String stype,String server, String port,String db, String user, String pword, boolean isWindowAuth) throws Exception {
        String isRunning = "yes";
        String dbUrl = null;
        if("mssql".equals(stype)){
        	dbUrl = "jdbc:sqlserver://"+server+":"+port+ ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            if(isWindowAuth) {
                dbUrl += "integratedSecurity=true;";
            }
            if (FIPSUtil.isFIPSModeEnabled()) {
                dbUrl += "encrypt=true;trustServerCertificate=false;";
            } else {
                dbUrl += "encrypt=false;trustServerCertificate=true;";
            }
        	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        }else if("postgres".equals(stype)){
        	dbUrl = "jdbc:postgresql://"+server+":"+port+"/"+db;
            Class.forName("org.postgresql.Driver");
        }
        Connection conn = null;
        try {
            if(isWindowAuth){
            	conn = DriverManager.getConnection(dbUrl);
            }else{
            	conn = DriverManager.getConnection(dbUrl, user, pword);
            }
        } catch (Exception e) {
        	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while connecting to DB", false, true, e, false);
            // Reasons are picked from substrings of the driver message, in the order refused,
            // access denied, port out of range, unknown host. indexOf must be above 0, so a match
            // at the very start of the text is not counted. Any unmatched failure returns the raw
            // message.
            if ((e.getMessage()).indexOf("refused") > 0) {
            	if("mssql".equals(stype)){
            		isRunning="Connection refused" +
                			"  exception is thrown by SQL server when it is unable to connect to the server. "
                			+ "\nThere may be a number of reasons why this could happen:\n\n" +
                			"1)  The server name is misspelled or the port number is incorrect. " +
                			"\n2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL " +
                			"Server's Network Utility app. \n3)  There is a firewall blocking port 1433 on the server. " +
                			"To check whether TCP/IP is enabled and \nthe port is not blocked you can use \"telnet <server_host> 1433\"\n";
            	}else if("postgres".equals(stype)){
            		isRunning="Please verify the following\n\n" +
            				   "1)  Please check the PostgreSQL server is running or not\n" +
	          				   "2)  The server name is misspelled or the port number is incorrect.\n" +
	          				   "3)  If the PostgreSQL server is remote machine may be the firewall blocking the port number you have entered\n" +
	          				   "4)  If none of the root causes matches please contact your system administrator";
            	}            	
            } else if((e.getMessage()).toLowerCase().indexOf("access denied") > 0){
                isRunning = "Access denied :-( please check the User name and password";
            } else if((e.getMessage()).toLowerCase().indexOf("port out of range") > 0){
                isRunning = "Out of range :-( Invalid port number";
            } else if((e.getMessage()).toLowerCase().indexOf("unknownhost") > 0){
	    		isRunning = "Unknown Host "+server+" : Please check the server name you have entered";
	    	}else{
                isRunning = e.getMessage();
            }
        }
        finally {
	          try {  
		           if (conn != null) {
		            conn.close();
		            }
		       } catch (Exception e) {
		    	   	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing connection", false, true, e, false);
		       }
        }
        return isRunning;
    }

    /**
     * Interactive console setup. Most answers come from System.console(), while the authentication
     * choice and the master key come from a BufferedReader on System.in. Each branch returns, so
     * the loop body runs once.
     */
    private void update() throws Exception {

        try{
        	STANDALONELOGGER.recordAndDisplayinfo("************************************************************",false);
        	STANDALONELOGGER.recordAndDisplayinfo("\t\t DB Server Setup wizard Error Log",false);
        	STANDALONELOGGER.recordAndDisplayinfo("************************************************************",false);
        	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        	Console console = System.console();
	        String command;
	        do {
	            ConsoleOut.println("************************************************************");
	            ConsoleOut.println("\t\t DB Server Setup wizard");
	            ConsoleOut.println("************************************************************");
	            ConsoleOut.println("");
	            ConsoleOut.println("\t 1) Setup POSTGRESQL Server");
	            ConsoleOut.println("\t 2) Setup MSSQL Server");
	            ConsoleOut.println("\t 3) Quit");
	            ConsoleOut.print("\t\tGo to [1/2/3] : ");
	            command = console.readLine();
	            // Any answer other than 1 or 2, including 3, leaves the menu without changing
	            // anything.
	            if (! ("1".equals(command.trim()) || "2".equals(command.trim()))) {
	            	ConsoleOut.println("Exit [selecting option 4]");
	                return;
	            }
	            
	            boolean isWindowsAuth = false;
	            if("2".equals(command.trim())){
	            	// The authentication menu is offered only on Windows. Elsewhere SQL Server
	            	// uses SQL authentication.
	            	if(IS_WINDOWS_OS){
		                ConsoleOut.println("\t 1) SQL Server Authentication");
		                ConsoleOut.println("\t 2) Windows Authentication");
		                ConsoleOut.print("\t\t Go to [1/2] : ");
		                isWindowsAuth =  "2".equals(in.readLine().trim());
	            	}
	            }
	            ConsoleOut.println("");
	            ConsoleOut.print("               Host : ");
	            String host_name = console.readLine();
	            ConsoleOut.print("               Port : ");
	            String port = console.readLine();
	            String user = "", pwd = "";
	            // With Windows authentication no user or password is asked, so both stay empty
	            // strings.
	            if(!isWindowsAuth){
		            ConsoleOut.print("               User : ");
		            user = console.readLine();
		            ConsoleOut.print("           Password : ");
		            pwd = console.readLine();
	            }
	            ConsoleOut.print("            DB Name : ");
	            String dbName = console.readLine();
	            String running = "";
	            String stype = "postgres";
	            String masKey = "";
	            if("2".equals(command.trim())){
	            	ConsoleOut.print("Master Key Password : ");
	            	masKey = in.readLine();
	                stype = "mssql";
	            }
	                // Availability is only printed. Setup continues whether or not the server
	                // answered.
	                running = isDBServerRunning(stype,host_name, port,dbName, user, pwd, isWindowsAuth);
	                if (!"yes".equals(running)) {
	                    ConsoleOut.println("");
	                    ConsoleOut.println("DB Server status : [ Not Available ]");
	                } else {
	                	ConsoleOut.println("");
	                    ConsoleOut.println("DB Server status : [ Available ]");
	                }
	                
	                // This FIPS check is the same as the wizard's: a short PostgreSQL password
	                // stops the setup before any file changes.
	                if (FIPSUtil.isFIPSModeEnabled() && "postgres".equalsIgnoreCase(stype) && pwd.length() < 16) {
		                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "FIPS Error :: The Password Provided needs to be at least 16 characters, when FIPS Mode Enabled.", false, true, null, true);
		                return;
		            }
	            
	            // For PostgreSQL the configuration file is rewritten before createDB runs, and the
	            // success line is printed even when the message reports an error.
	            if ("1".equals(command.trim())) {
	            	STANDALONELOGGER.recordAndDisplayinfo("Setting up PostgreSQL Server",false);
	            	updateDBConfigFile("postgres", host_name, port, user, pwd, dbName, false);
	            	STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
	            	String message = createDB(stype,host_name, port, user, pwd,dbName);
	            	String success = "PostgreSQL Sever configuration added successfully.";
	            	if(message.indexOf("Database server not configured")>=0){
	            		STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error : "+message, false, true, null, true);
	            	} else {
	            		STANDALONELOGGER.recordAndDisplayinfo(message, false);
	            	}
	            	ConsoleOut.println("----------------------------");
	                ConsoleOut.println(success);
	                return;
	            } else if ("2".equals(command.trim())) {
	                STANDALONELOGGER.recordAndDisplayinfo("Setting up MSSQL Server",false);
	                
	                STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
	                String message;
	                
	                // The master key is encrypted before it is passed to createDB and to
	                // saveMasterKeyPassword. If encryption fails, it is logged and the key stays
	                // in plain text.
	                try {
	   					CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
	   					masKey = CryptoUtil.encrypt(masKey);
	   				} catch (Exception e) {
	   					STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while encrypting the maskterKey ", false, true, e, false);
	   					
	   				}
	                
	                message = createDB(stype,host_name, port, user, pwd,dbName, masKey, isWindowsAuth);
	                String success = "MS SQl Sever configuration added successfully.";
	                // For SQL Server the configuration file and the master key are written only
	                // when createDB reported neither failure text. A failed setup therefore leaves
	                // the current configuration in place.
	                if(message.indexOf("Database server not configured")<0 && message.indexOf("Microsoft SQL Server versions prior to 2016")<0) {
		            	updateDBConfigFile("mssql", host_name, port, user, pwd, dbName, isWindowsAuth);
		            	saveMasterKeyPassword(masKey);
	                	STANDALONELOGGER.recordAndDisplayinfo(message, false);
	                	STANDALONELOGGER.recordAndDisplayinfo("----------------------------", false);
	                    STANDALONELOGGER.recordAndDisplayinfo(success,false);
	                } else {
	                	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error : "+message, false, true, null, true);
	                }
	                return;
	            }
	        } while (true);
       } catch (Exception e) {
           STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while updating DB details", false, true, e, true);
       }

    }

   
    /**
     * Reads a params file and splits its url into HOST, PORT and DATABASE, with the decrypted
     * password and other values. With isSelectAction and a type that is not the active one, it
     * reads the backup copy instead, such as database_params.conf_pgsql for "postgres". Read
     * errors are logged and rethrown.
     */
    public static HashMap getDBDetails(String serverType, boolean isSelectAction) throws Exception{
    	String currentDB = getActiveDBName();
    	HashMap hash = new LinkedHashMap();
        String serverDir = SDDataManager.getInstance().getRootDir();
        Properties dbProps = new Properties();
        String dbParamConfFilePath = serverDir+File.separator+"conf"+File.separator+"database_params.conf";
        if(isSelectAction && !currentDB.equals(serverType)){
			 dbParamConfFilePath += "_";
			 if("postgres".equals(serverType)){
				 dbParamConfFilePath += "pgsql";
			 }else{
				 dbParamConfFilePath += serverType;
			 }
		 }
        FileInputStream fileIS = null;
        try{
        	fileIS = new FileInputStream(new File(dbParamConfFilePath));
            dbProps.load(fileIS);
        }catch(Exception e){
        	STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while reading DB details", false, true, e, false);
            
        	throw e;
        }finally{
        	if(fileIS != null){
        		fileIS.close();
        	}
        }
        String url = dbProps.getProperty("url");
        String userName= dbProps.getProperty("username");
        String password= dbProps.getProperty("password");
        String AOAG = dbProps.getProperty("AOAG");
        
       	CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
     	password = CryptoUtil.decrypt(password);
     	
        String serverName = "";
        String port = "";
        String dbName = "";
        String hostPort ="";
        String masterKey = "";
        // The url must contain "//"; the text after it holds host, port and database.
        String[] urlSplit = url.split("//");
        String urlParams = urlSplit[1];
        if("mssql".equals(serverType)){
        	// A master key is looked up only for SQL Server. getDefaultMasterKey returns it
        	// encrypted, so it is decrypted here.
        	masterKey=CryptoUtil.decrypt(getDefaultMasterKey());
        }
        if(url.indexOf("postgresql") !=-1){		
            hostPort = urlParams.substring(0,urlParams.indexOf("/"));
            if(urlParams.contains("?")){
            dbName = urlParams.substring(urlParams.indexOf("/")+1,urlParams.indexOf("?"));
            }else{
            	dbName = urlParams.substring(urlParams.indexOf("/")+1,urlParams.length());
            }
        }else{
        	String[] splitStr = urlParams.split(";");
        	hostPort = splitStr[0];
        	String params =  splitStr[1];
        	params = params.substring(params.indexOf("databaseName"));
        	if(params.indexOf(";") > 0){
        		params = params.substring(params.indexOf("databaseName"),params.indexOf(";"));
        	}
        	dbName = params.split("=")[1];
        }  
        // Without a ":" the whole text is the host and PORT stays an empty string.
        if(hostPort.contains(":")){
            String[] splStr = hostPort.split(":");
            serverName = splStr[0];
            port = splStr[1];
        }
        else{
            serverName = hostPort;
        }
        hash.put("PORT",port);
        hash.put("DATABASE",dbName);
        hash.put("HOST",serverName);
        hash.put("USER",userName);
        hash.put("PASSWORD",password);
        hash.put("masterKey",masterKey);
        hash.put("AOAG",AOAG);
        // Stored as a Boolean, true when the url carries integratedSecurity=true.
        hash.put("windowsAuth", urlParams.contains("integratedSecurity=true"));
        hash.put("url", url);
        return hash;
    }

    
    /**
     * Makes the live params file describe the chosen server. When switching, the current file is
     * first saved to its own type's backup, then the other type's backup is copied in, the fields
     * are rewritten, and the extended persistence conf is regenerated from that type's
     * customer-config.xml copy. When PostgreSQL is already active it is edited in place.
     */
    public void updateDBConfigFile(String server, String host, String port, String user, String pwd, String dbName, boolean isWindowsAuth) throws Exception {
    	if("postgres".equals(server)){
    		File dbParamsFile = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf");
        	File dbParamsBackupFilePgsql = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf_pgsql");
			boolean isPrePgSQL = checkPgSQL(dbParamsFile);
			Properties dbProps = new Properties();
			if(isPrePgSQL){
				try(FileInputStream in = new FileInputStream(dbParamsFile)){ dbProps.load(in); }
				updateDBParams(server, dbProps, user,pwd,host,port,dbName, isWindowsAuth);
				return;
			}
			
			/*
			 * Currently on MSSQL: back up its params and restore the PostgreSQL ones
			 */
        	File dbParamsBackupFileMssql = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf_mssql");
        	// The live SQL Server settings are saved before being overwritten, so a later switch
        	// back can restore them.
        	copyFileTo(dbParamsFile,dbParamsBackupFileMssql);
        	if(!dbParamsBackupFilePgsql.exists()){
        		throw new Exception("database_params.conf_pgsql file is not present in conf folder. Please check and try.");
        	}		
        	// A missing PostgreSQL backup stops the switch with an exception before the live file
        	// is overwritten. By then the SQL Server backup has already been refreshed.
        	copyFileTo(dbParamsBackupFilePgsql,dbParamsFile);
			try(FileInputStream in = new FileInputStream(dbParamsFile)){ dbProps.load(in); }
    		updateDBParams(server, dbProps, user,pwd,host,port,dbName, isWindowsAuth); 
    		String xmlFile_pgsql = SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"customer-config.xml_pgsql";
           	ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_pgsql);
           	HashMap configMap = cryptInfo.getConfigurationValues();
           	ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null, null, null);
    	}else{
    		File dbParamsFile = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf");
    		boolean isPrePgSQL = checkPgSQL(dbParamsFile);
			if(isPrePgSQL){
				// The PostgreSQL settings are backed up only when they are the live ones.
				File dbParamsBackupFilePgsql = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf_pgsql");
	        	copyFileTo(dbParamsFile,dbParamsBackupFilePgsql);	
			}
        	
    		File dbParamsBackupFileMssql = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf_mssql");
       		Properties dbProps = new Properties();
		   		if(!dbParamsBackupFileMssql.exists()){
	        		throw new Exception("database_params.conf_mssql file is not present in conf folder. Please check and try.");
	        	}
    		// The SQL Server branch always restores from database_params.conf_mssql, even when SQL
    		// Server is already active, and then rewrites the fields.
    		copyFileTo(dbParamsBackupFileMssql,dbParamsFile);
    		try(FileInputStream in = new FileInputStream(dbParamsFile)){ dbProps.load(in); }
    		updateDBParams(server, dbProps, user,pwd,host,port,dbName, isWindowsAuth);
    		String xmlFile_mssql = SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"customer-config.xml_mssql";
           	ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_mssql);
           	HashMap configMap = cryptInfo.getConfigurationValues();
           	ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null, null, null);
    	}
    	HashMap map = new HashMap();
    	map.put("HOST", host);
    	map.put("PORT", port);
    	if(!isWindowsAuth){
    		map.put("USER", user);
            map.put("PASSWORD", pwd);
    	}else{
    		map.put("CONNECTIONURL", getDBDetails(server, false).get("url"));
    	}
        map.put("DATABASE", dbName);
    }
    
    /**
     * Returns "postgres" when the live url contains "postgresql" and a password is set. Any other
     * case, including a missing url, returns "mssql".
     */
    public static String getActiveDBName() throws Exception{
    	Properties prop = new Properties();
    	String dbParamConfFile = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"database_params.conf";
        try(FileInputStream in = new FileInputStream(dbParamConfFile)){ prop.load(in); }
        String url = prop.getProperty("url");
    	String pwd = prop.getProperty("password");
    	if((url != null) && (pwd != null) && (url.indexOf("postgresql") != -1)){
            return "postgres";
        }
        return "mssql";
    }
    
    /**
     * Applies the same test as getActiveDBName to any file: 1 means PostgreSQL and 2 means SQL
     * Server. A file that cannot be read ends the process with status 0.
     */
    public static int getOldDBType(File src)
    {
        Properties prop = new Properties();
        try
        {
            try(FileInputStream in = new FileInputStream(src)){ prop.load(in); }
        }catch(Exception e)
        {
           STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while reading Old DB details", true, true, e, true);
           System.exit(0);
        }
        String url = prop.getProperty("url");
        String pwd = prop.getProperty("password");
        if((url != null) && (pwd != null) && (url.indexOf("postgresql") !=-1)){
            return 1;
        }
        //--------------------------MSSQL
        return 2;
    }
    
    /**
     * Same test as a boolean. Unlike getOldDBType, a read failure is thrown to the caller.
     */
    public static boolean checkPgSQL(File src) throws Exception{
        Properties prop = new Properties();
        try(FileInputStream in = new FileInputStream(src)){ prop.load(in); }
        String url = prop.getProperty("url");
    	String pwd = prop.getProperty("password");
    	if((url != null) && (pwd != null) && (url.indexOf("postgresql") !=-1)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Rewrites the url, username and password in the given properties and stores them over the
     * live params file. The old host, port and name come from getDBDetails on the live file. The
     * callers have already copied the matching backup there, so those values describe the copy
     * being edited.
     */
    private static void updateDBParams(String dbServer, Properties properties, String uname, String pwd,String sname, String sport, String db, boolean isWindowAuth) throws Exception {
        FileOutputStream out = null;
        HashMap<String, String> oldDBDetails = getDBDetails(dbServer, false);
        try {
            if (properties != null) {
                File src = new File(SERVER_HOME+SEPARATOR+"conf"+SEPARATOR+"database_params.conf");
                String comments = "Updated hostname, port, database, username and password";
                String url = properties.getProperty("url");
                if(url != null){
                	String oldHost = oldDBDetails.get("HOST");
                    String oldPort = oldDBDetails.get("PORT");
                    String oldDBName = oldDBDetails.get("DATABASE");
                    if("mssql".equals(dbServer)){
                    	String domain = getDomainName(uname, false);
                    	if(domain!=null){
                    		url += ";domain="+domain;
                    		uname = getDomainName(uname, true);
                    	}
                    	// integratedSecurity is switched on or off in the url. A doubled ";;" left
                    	// by the append is collapsed.
                    	if(isWindowAuth){
                        	url = url.replaceAll(";integratedSecurity=false", "");
                        	if(!url.contains("integratedSecurity")){
                            	url += ";integratedSecurity=true";
                            	url = url.replaceAll(";;", ";");
                            }
                    	}else{
                    		url = url.replaceAll(";integratedSecurity=true", "");
                    	}
                        // For example, with FIPS on,
                        // "...;databaseName=sdp;encrypt=false;trustServerCertificate=true;" loses
                        // both pairs and gains "encrypt=true;trustServerCertificate=false;". With
                        // FIPS off the pairs are swapped the other way.
                        if (!url.endsWith(";")) {
                            url += ";";
                        }if (FIPSUtil.isFIPSModeEnabled()) {
                            String sslEnableParams = "encrypt=true";
                            String trustCertParam = "trustServerCertificate=false";
                            url = url.replaceAll(";encrypt=false", "").replaceAll(";trustServerCertificate=true", "");
                            if (!url.contains(sslEnableParams)) {
                                url += sslEnableParams + ";";
                            }
                            if (!url.contains(trustCertParam)) {
                                url += trustCertParam + ";";
                            }
                        } else {
                            url = url.replaceAll(";encrypt=true", "").replaceAll(";trustServerCertificate=false", "");
                            if (!url.contains("encrypt=false")) {
                                url += "encrypt=false;";
                            }
                            if (!url.contains("trustServerCertificate=true")) {
                                url += "trustServerCertificate=true;";
                            }
                        }
                    }
                	// Host and port are swapped as the literal text "oldHost:oldPort" before the
                	// database name is replaced. Only the name after "host:port/" or "databaseName="
                	// is replaced, so the same text in the host or another parameter stays.
                	url = url.replace(oldHost+":"+oldPort, sname+":"+sport);
                	url = url.replaceFirst("(//[^/;]*/|databaseName=)"+java.util.regex.Pattern.quote(oldDBName)+"(?=[;?]|$)", "$1"+java.util.regex.Matcher.quoteReplacement(db));
                	// The read-only datasource gets the same url, and the main driver and
                	// exception-sorter settings are copied to it.
                	properties.put("url", url);
                	properties.put("rodatasource.url", url);
                	properties.put("rodatasource.drivername",properties.getProperty("drivername"));
                	properties.put("rodatasource.exceptionsorterclassname",properties.getProperty("exceptionsorterclassname"));
                }
                // A null name or password removes the key. A password is stored only in AES-256
                // encrypted form.
                if (uname != null) {
                    properties.put("username", uname);
                } else {
                    properties.remove("username");
                }
                if (pwd != null) {
                	CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
   					pwd= CryptoUtil.encrypt(pwd);
                    properties.put("password", pwd);
                } else {
                    properties.remove("password");
                }
                // The live file is opened for writing only now, so a failure above leaves it as it was.
                out = new FileOutputStream(src);
                properties.store(out, comments);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Splits at the first backslash. For "DOM\svc", false returns "DOM" and true returns "svc". A
     * null name or one with no backslash returns null for both.
     */
    public static String getDomainName(String uname, boolean isUser) throws Exception{
    	String domain = null;
    	if(uname!=null && uname.indexOf("\\")!=-1){
			int index = uname.indexOf("\\");
			domain = uname.substring(0, index);
			uname = uname.substring(index+1,uname.length());
			if(isUser){
				domain = uname;
			}
    	}
    	return domain;
    }
    
    /**
     * Copies character by character through FileReader and FileWriter, which use the platform
     * default charset. The target is overwritten.
     */
    private static void copyFileTo(File src,File target) throws IOException{
    	java.io.FileReader in = new java.io.FileReader(src);
        java.io.FileWriter out = new java.io.FileWriter(target);
        int c;
        while ((c = in.read()) != -1)
          out.write(c);
        in.close();
        out.close();
    }
    /**
     * Stores the master key into customer-config.xml. Every property whose name attribute, in
     * string form, contains "masterkey.password" gets its value attribute replaced. The document
     * is then written back indented. update passes the key already encrypted.
     */
    public void saveMasterKeyPassword(String masKey) throws Exception {

	try {
		String sep = File.separator;
		String serverDir = SDDataManager.getInstance().getRootDir();
		String fileName = serverDir + sep + "conf" + sep + "customer-config.xml";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// external entities are never loaded
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		docFactory.setIgnoringElementContentWhitespace(true);
		// Entities with a public ID resolve to an empty XML declaration, so those DTDs are not
		// fetched. Those without one fall back to the parser default.
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				try {
					if (publicId == null) {
						return null; // use default behavior
					}
					return new InputSource(
							new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				} catch (Exception e) {
					return null;
				}
			}
		});
		Document doc = docBuilder.parse(new File(fileName));
		doc.setXmlStandalone(true);
		NodeList nodeList = doc.getElementsByTagName("property");

		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i) != null && nodeList.item(i).getAttributes().getNamedItem("name").toString().contains("masterkey.password")) {
				nodeList.item(i).getAttributes().getNamedItem("value").setNodeValue(masKey);
			}
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(fileName));
		DOMSource source = new DOMSource(doc);
		//Writing to the customer-config.xml file
		transformer.transform(source, result);
	} catch (Exception e) {

		STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE," Exception while saving MaskerKey Password to customer-config.xml ",false,true,e, false);

		throw e;
	}

}
    /**
     * Reads masterkey.password from the loaded mssql persistence settings. It returns "" when
     * there are none, and load errors are logged and rethrown.
     */
    private static String getDefaultMasterKey() throws Exception{
    	String val = "";
    	try{
    		PersistenceInitializer.loadPersistenceConfigurations();
			Properties props = PersistenceInitializer.getConfigurationProps("mssql");
    		if(props!=null) {
    			val = props.getProperty("masterkey.password");	
    		}
		}catch(Exception e){
			STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE," Exception while parsing customer-config.xml file",false,true,e, false);
			
			throw e;
		}
    	return val;
    }
    
    /**
     * Reads the mssql configuration in customer-config.xml_mssql, where the last
     * masterkey.password property found wins. It returns the decrypted value, and parse errors are
     * logged and rethrown.
     */
    public static String loadDefaultMasterKeyfrom_mssql() throws Exception{
    	String val = "";
    	try{
    		
    		 File productconfigFile = new File(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"customer-config.xml_mssql");
             DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
             DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
             Document doc = dBuilder.parse(productconfigFile);
             NodeList nList = doc.getElementsByTagName("configuration");
             if (nList != null && nList.getLength() > 0) {
                 for (int i = 0; i < nList.getLength(); i++) {
                     Node node = nList.item(i);
                     Element eElement = (Element) node;
                     if (eElement.getAttribute("name").equalsIgnoreCase("mssql")) {
                         NodeList children = eElement.getElementsByTagName("property");                            
                                for (int j = 0; j < children.getLength(); j++) {
                                    Node cnode = children.item(j);
                                    Element cElement = (Element) cnode;
                                    if (cElement.getAttribute("name").equalsIgnoreCase("masterkey.password")) {
                                    	val = cElement.getAttribute("value");
                                    }
                                }
                     }
                 }
             }
		}catch(Exception e){
			STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"Exception while fetching the values from customer-config.xml_mssql.",false,true,e, false);
			
			throw e;
		}   	 
    	CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		 val = CryptoUtil.decrypt(val);
    	return val;
    }
    
    /**
     * Maps a DataBaseException code to a constant-style name that createDB appends to its message.
     * Unknown codes get a generic text.
     */
    public static String errorMessages(int errorCode){
    	String error_Message="";
    	switch(errorCode){
    		case 1002:				error_Message="MASTER_KEY_NOT_CREATED ";
    								break;
    		case 1003: 				error_Message="CREATE_MASTER_KEY_FAILED ";
    								break;
    		case 1004:				error_Message="OPEN_MASTER_KEY_FAILED ";
    								break;
    		case 1005:				error_Message="ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED";
    								break;
    		case 1006:				error_Message="CERTIFICATE_NOT_CREATED";
    								break;
    		case 1007:				error_Message="CREATE_CERTIFICATE_FAILED";
    								break;
    		case 1010:				error_Message="CREATE_SYMMETRIC_KEY_FAILED";
    								break;
    		case 1015:				error_Message="ERROR_WHILE_RETRIVING_DATABASE_METADATA";
    								break;
    		case 1016:				error_Message="ERROR_WHILE_CREATING_STATEMENT";
    								break;
			default:				error_Message="Error while preparing Database ";
									break;							
    				
    	}
    	return error_Message;
    }
    
    /**
     * Returns the server's major version from the JDBC metadata, or 0 when the metadata fails.
     * createDB treats 0 as below 13.
     */
    public static int checkMssqlVersion(Connection conn){

        DatabaseMetaData metaData = null;
        int version = 0;
		try {
			metaData = conn.getMetaData();
			version = metaData.getDatabaseMajorVersion();
			
			return version;
					
		} catch(SQLException sqle) {
			STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"Exception occurs while getting major version of SQL server ",false,true,sqle, false);
				return 0;
		}
    }
    
    /**
     * With load balancing enabled, copies the live database_params.conf to each secondary app
     * server that is neither not-configured nor deleted. The notice prints only when at least one
     * row came back, and errors are only printed.
     */
    public void updateDBConfigInLB() {
        if (AELoadbalancerUtil.getInstance().isEnabledFromFile()) {
        	String dbServer = null;
        	// dbServer is assigned inside the resource list so the query can decrypt the
        	// APPSERVER_ID column in the dialect of the active server.
        	try (Connection con = ConnectionUtil.getConnection(dbServer = ConnectionUtil.getActiveDBServer()); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT NAME, " + getModifiedColumnForScharType("APPSERVER_ID", dbServer) + " AS APPSERVER_ID FROM LoadbalancerAppServerDetails WHERE ISPRIMARY = 'false' and STATUSID NOT IN (SELECT ID FROM LoadbalancerStatusDefinition where NAME IN ('NOTCONFIGURED', 'DELETED'))");) {
                if (rs.isBeforeFirst()) {
                	while (rs.next()) {
                		String name = rs.getString("NAME");
                        String appserver_id = rs.getString("APPSERVER_ID");
                        AELoadbalancerUtil.getInstance().copyFilesToAppserver(name, appserver_id, new String[]{"conf" + File.separator + "database_params.conf"});
                    }
            		ConsoleOut.println("INFO: Load Balancer enabled on this setup. Updated database_params in all secondary app servers.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Wraps the column in the server's decrypt call, pgp_sym_decrypt for PostgreSQL and
     * decryptbykeyautocert for SQL Server. It returns null for an empty column name or any other
     * server type.
     */
    private String getModifiedColumnForScharType(String colName, String dbServer) {
        String modifiedColName = null;

        String ecTag = "<SCHAR_ENCRYPTION_KEY>";
        String cipher = "aes256";

        if (colName != null && !"".equals(colName)) {

            if ("postgres".equals(dbServer)) {

                modifiedColName = " pgp_sym_decrypt(" + colName + ",'" + ecTag + "','cipher-algo=" + cipher + "') ";

            } else if ("mssql".equals(dbServer)) {

                modifiedColName = " convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL," + colName + ")) ";

            }
        }
        return modifiedColName;
    }
    /**
     * True only when the first configuration element named StartDBServer in customer-config.xml
     * under the server.home property has the value "true". Any parse error is logged and gives
     * false.
     */
    public static boolean isBundledPG(){
    	boolean isBundled = false;
    try{
    	String dbConfigFile = System.getProperty("server.home") + File.separatorChar + "conf" + File.separatorChar + "customer-config.xml";
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.parse(dbConfigFile);
        NodeList connector = doc.getElementsByTagName("configuration");
        for (int i = 0; i < connector.getLength(); i++) {
            Element element = (Element)connector.item(i);
            if (element.getAttribute("name").equals("StartDBServer")) {
                if("true".equals(element.getAttribute("value"))){
                	isBundled = true;
                }
                break;
            }
        }
    }catch(Exception e){
    	 STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"Exception in checking isBundledPG",false,true,e, false);
    }
    return isBundled;
    }
    
    /**
     * Acts only on a bundled PostgreSQL whose credentials equal the known default pair for this
     * product variant. With superuser_pass in the params file, the update is handed to
     * PersistenceUtil. Otherwise the database is started, the user gets a random password, and the
     * database is stopped. It returns a note naming the script that reveals the password. Errors
     * or no match return "".
     */
    private static String changePostgresDBUserDefaultPassword(String username, String password)
    {
    	try{
	    	if (isBundledPG() && (("sdpadmin".equals(username) && "sdp@123".equals(password)) || (isSCP && ("scpadmin".equals(username) && "scp@123".equals(password))))) {
	    		String serverPath = Configuration.getString("app.home");
				Properties dbProps = new Properties();
				String dbParamConfFilePath = serverPath + File.separator + "conf" + File.separator
				+ "database_params.conf";
				try(java.io.InputStream in = Files.newInputStream(Paths.get(dbParamConfFilePath))){ dbProps.load(in); }
	    		if (dbProps.containsKey("superuser_pass")) {
	    			PersistenceUtil.updatePasswordInDBConf("sdpadmin");
	    		} else {
	    			String confPath = serverPath + File.separator + "conf" + File.separator;
					PersistenceInitializer.initializeDBAndPers(confPath);
					DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
					String newPassword = PersistenceUtil.generateRandomPassword();
					ChangePassword.changePassword(dbAdapter, username, password, newPassword);
					PersistenceInitializer.stopDB();
					STANDALONELOGGER.recordAndDisplayinfo("Password for user sdpadmin has been updated successfully.", false);
	    		}
	    		String scriptFileName = IS_WINDOWS_OS ? "decryptPostgresPassword.bat" : "decryptPostgresPassword.sh";
	    		return "\nThe default password for "+(isSCP?"scpadmin":"sdpadmin")+" is auto-generated. You can view the password by invoking the "+scriptFileName+" script.";
	        }
    	} catch(Exception e){
    		STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"Problem while checking/updating the default password for the sdpadmin user",false,true,e, false);
    	}
    	return "";
    }
    
    /**
     * Asks the user to note the PostgreSQL password before continuing. On the console it repeats
     * until "y" or "n", in either case, and "n" or a read error exits with status 1. Otherwise a
     * Swing yes/no dialog asks the same question.
     */
    private static void showMessageToNotePGPassword(boolean isConsole) {
        String scriptFileName = IS_WINDOWS_OS ? "decryptPostgresPassword.bat" : "decryptPostgresPassword.sh";
        String message = "PostgreSQL password for user " +(isSCP?"scpadmin":"sdpadmin")+" cannot be retrieved after the "
                         + "database configuration is updated. Retrieve the password by invoking " +scriptFileName + " script and store it for future"
                         + " use or contact support team for assistance.\nDo you want to continue?";
        if (isConsole) {
            message += "(y/n)";
            message = "\n\n" + message;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String input = "";
            try {
                while (true) {
                    ConsoleOut.println(message);
                    input = in.readLine();
                    if ("n".equalsIgnoreCase(input)) {
                        System.exit(1);
                    } else if ("y".equalsIgnoreCase(input)) {
                        break;
                    }
                }
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error reading input", false, true, e, true);
                System.exit(1);
            }
        } else {
            // Only "No" exits. Closing the dialog returns CLOSED_OPTION and continues like "Yes".
            int n = JOptionPane.showConfirmDialog(null, message, "Alert!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n == JOptionPane.NO_OPTION) {
                System.exit(1);
            }
        }
    }
}
