/*
 * Command-line entry point that replaces the program jar and/or the course list. main checks five
 * arguments, sets the default font from the profile and verifies the connection. For a jar update
 * it renames the current jar to .bak, waits until the jar is writable, and downloads the new one
 * through the UpdateApp dialog constructor. The course list is delegated to CourseListUpdate,
 * whose result is merged into success. The finally block judges from the jar and its backup
 * whether the update took effect, restores the backup if not, and shows the outcome.
 */
package ch.beldador.et.lib.update;

import ch.beldador.logging.Logger;
import ch.beldador.gui.MessageBox;
import ch.beldador.gui.images.Icons;
import ch.beldador.et.lib.Diagnostics;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Updates the EasyTax jar-file and/or the course list.<br/>
<b>Parameters: Url, Installation-Verzeichnis, Kanton, Jahr, Update-Modus (1-3)</b>
 */
public class UpdateApp extends UpdateDialog {

	/**
	 * Values accepted for the fifth argument.
	 */
	public static final int MODE_JAR = 1;
	public static final int MODE_COURSE_LIST = 2;
	public static final int MODE_BOTH = 3;
    /**
     * For example, (true, false) gives MODE_JAR; with both flags false it returns -1, outside the
     * range main accepts.
     */
    public static final int combineModes(boolean updateJar, boolean updateCourses) {
    	if(updateJar && updateCourses) return MODE_BOTH;
    	if(updateJar) return MODE_JAR;
    	if(updateCourses) return MODE_COURSE_LIST;
    	return -1;
    }

  public static void main(String[] args){
	     // setup
	  	 File installDirFile=null;
	  	 File jarfile=null;
         File backup=null; // will be renamed to jar-file
         boolean success=true, updateJar, updateCourses, jarUpdated=false;

         Diagnostics.init(null);

         // ----- parameters, paths and files -----
         System.out.println("Args["+args.length+"]: ");
         for(int arg=0;arg<args.length;++arg){
        	 System.out.println(arg+": "+args[arg]);
         }
         System.out.println("");
         // exitWithMessage ends the JVM, so the reads below never run with fewer than five
         // arguments.
         if(args.length<5){
        	 exitWithMessage("Zu wenig Parameter!\nStarten Sie EasyTax und starten Sie " +
        	 				 "das Update über Datei->Update.", 1);
         }
         // --- retrieve and check command-line parameters
         String httpUrl=args[0];
         String installationDir=args[1];
         String canton = args[2];
         String jahr = args[3];
         // "2023" gives "23", so canton ZH expects the profile ZH23.ini and the jar ETZH23.jar.
         String yearShortcut=jahr.substring(2);
         int updateChoice=Integer.parseInt(args[4]);
         if(updateChoice < 1 || updateChoice > 3)
    	     exitWithMessage("Fehlerhafte Parameter!", 1);
         updateCourses=updateChoice == MODE_COURSE_LIST || updateChoice == MODE_BOTH;
         updateJar= updateChoice == MODE_JAR || updateChoice == MODE_BOTH;

         // --- Installationsverzeichnis suchen:
         installDirFile=new File(installationDir);
         try{
        	 // *** Set Font-Size:
        	 double fontSize=0;
        	 // "Schriftgrad" scales the 12-point base font, e.g. 1.5 gives 18 points, and values
        	 // below 1 are raised to 1. A missing profile or property falls to the plain 12-point
        	 // font.
        	 try{ // get Font Size from Profile-.ini
        		 File profile = new File(Diagnostics.dataDir(true)+canton+yearShortcut+".ini");
        		 Properties prop = new Properties();
        		 try (FileInputStream in = new FileInputStream(profile)) { prop.load(in); }
        		 fontSize = Double.parseDouble(prop.getProperty("Schriftgrad"));
        		 if(fontSize < 1) fontSize = 1;
        		 Font mainFont = new Font("SansSerif", Font.PLAIN, (int)(12.0 * fontSize));
        		 Diagnostics.setDefaultFont(mainFont);
             } catch (Exception e){
            	 Diagnostics.setDefaultFont(new Font("SansSerif",Font.PLAIN,12));
             }
             // --- check connection ---
             if(Downloader.connectionState != 1) {
     			// A state other than 1 after the one-second wait ends the program with code 1
     			// before any file changes.
     			Downloader.checkConnection(true);
     			// wait 1 second for connection result
     			try { Thread.sleep(1000); } catch (Exception e) {}
     			if(Downloader.connectionState != 1)
     				exitWithMessage("Keine Verbindung zum Internet.", 1);
     		 }


	         // *** jar-Update
             if(updateJar){
            	 // *** Find jar-file:
            	 String file="ET"+canton+yearShortcut+".jar";
            	 // The name found on disk replaces the expected one when they differ only in case,
            	 // so the rename and backup apply to the real file. listFiles returns null for a
            	 // missing directory, which leads to exit code 2 below.
            	 File[] listFile = installDirFile.listFiles();
            	 if(listFile != null){
            	 for(int iFile = 0; iFile<listFile.length; ++iFile){
            		 if(listFile[iFile].getName().equalsIgnoreCase(file)){
            			 file = listFile[iFile].getName();
            			 System.out.println("File found: "+file);
            			 break;
            		 }
            	 }
            	 }
                 // *** check directory
                 if(!installDirFile.exists()) {
                	 exitWithMessage("Installationsverzeichnis wurde nicht gefunden: " +
                			         installDirFile.getPath(), 2);
                 }

                 jarfile=new File(installDirFile, file);
                 backup=new File(installDirFile, file+".bak");
                 String jarUrl=httpUrl+"ET"+canton+yearShortcut+".jar";
                 
                 // Only prints a warning; the URL is used as given.
                 if(!jarUrl.matches("^http://[a-zA-Z0-9_\\-./]+")){
                     System.out.println("Warnung: Die URL scheint ungültig zu sein!");
                 }
                 if(canton.length()!=2) System.out.println("Warnung: Seltsamer Kanton!");
                 if(jahr.length()!=4) System.out.println("Warnung: Ungültiges Jahr!");
                 
                 // Backup restaurieren:
     	         if(!jarfile.exists()){
     	        	 // If the jar is missing but a backup can be put back, the program stops so
     	        	 // the update is rerun from a consistent state. Otherwise the user decides
     	        	 // whether to go on.
     	        	 if(backup.exists() && backup.renameTo(jarfile)){
     	        		 exitWithMessage("Originaldatei fehlt. Stattdessen wurde das Backup " +
     	        				 		 "wiederhergestellt. Wiederholen Sie das Update.", 2);
     	        	 }
     	        	 if(!MessageBox.confirm(null, "Die EasyTax-Datei konnte an der erwarteten Stelle nicht gefunden werden: \n" +
     	        			 jarfile.getPath() + "\nSoll das Update trotzdem durchgeführt werden?")){
     	        		 exitWithMessage("Update wurde abgebrochen.", 2);
     	        	 }
     	         }

                 // *** Make sure, file is not locked (wait for file to unlock):
                 int count=0;
                 // Polls once a second while the jar is not writable; the count test first passes
                 // on the seventh pass, about six seconds in. It exits with 740 when admin rights
                 // are needed and 5 otherwise.
                 while(jarfile.exists() && !jarfile.canWrite()){
                	 if(count++>5){
                		 if(Diagnostics.needsAdminRights()){
                			 exitWithMessage("Dateizugriff verweigert. Administratorrechte werden benötigt, " +
                			 				 "um das Update durchzuführen.", 740);
                		 } else
                		 exitWithMessage("Dateizugriff verweigert. Vermutlich sind keine Schreibrechte vorhanden.", 5);
                	 }
                	 if(count==1) System.out.print("Keine Schreibrechte");
                	 else System.out.print(".");
                	 try{Thread.sleep(1000);} catch(InterruptedException e){}
                 }
                 // *** rename old file:
                 try{
                     // If the rename fails, the return still runs the finally block but skips the
                     // final exitWithMessage.
                     if(backup.exists()) backup.delete();
                     if(jarfile.exists() && !jarfile.renameTo(backup)) throw new Exception();
                 } catch (Exception e){
                	 MessageBox.error("Kann Datei \"" + jarfile.getPath() + "\" nicht umbenennen. " +
                	 	 "Update kann nicht durchgeführt werden. ");                	 
                	 success=false; return;
                 } 

                 // *** start update
                 try{Thread.sleep(100);} catch(InterruptedException e){}
                 // Downloads to the original jar path; success is judged only in the finally
                 // block, from which files exist.
                 new UpdateApp(jarUrl, jarfile.getPath(), "Update EasyTax "+canton+" "+jahr);
                 
                 try{
                	 // Readable and executable for everyone, writable only for the owner.
                	 jarfile.setReadable( true, false );
                	 jarfile.setExecutable( true, false );
                	 jarfile.setWritable( true, true );
                 } catch(Throwable e){
                	 System.out.println("Hinweis: Setzen der Dateiberechtigungen nicht möglich: "+e.getLocalizedMessage());
                	 System.out.println("\tIn der Regel spielt dies keine Rolle. ");
                 }
            	 
             } // '' jar-update
             
             // pass execution to other constructor class
             if(updateCourses){
            	 // Runs even when the jar step failed; success stays false once either part fails.
            	 CourseListUpdate cup = new CourseListUpdate(httpUrl, installationDir, canton, jahr);
            	 success = cup.isSuccess() && success;
             }
             
         } catch (Throwable e){
        	 Logger.error("Unerwarteter Fehler: "+e.getLocalizedMessage(), UpdateApp.class, e);
        	 success = false;
         } finally{ // policy: If necessary, restore old file
	         try{ // *** restore "jarfile"
	             // A remaining backup means the jar was renamed. Up to one second of waiting lets
	             // a finishing download create the file before it is tested.
	             if(updateJar && null != backup && backup.exists()){
	               Thread.sleep(500);
	               if(jarfile.exists()) Thread.sleep(500);
	               // There are three outcomes. With no new jar, the backup is renamed back and the
	               // update failed. With a new jar, the backup is deleted. If neither, a stuck
	               // backup is reported as a failure.
	               if(!jarfile.exists() && backup.renameTo(jarfile)){
	                 Logger.warn("!jarfile.exists() && backup.renameTo(jarfile)", UpdateApp.class);
	                 Logger.error("Download fehlgeschlagen. Ursprüngliche Datei wiederhergestellt.",
	                     		  UpdateApp.class);
	                 success=false;
	               } else if (jarfile.exists()){
	                 jarUpdated=true;
	                 try{backup.delete();} catch(Exception e){}
	               } else {
	                 Logger.warn("backup.exists()", UpdateApp.class);
	               	 Logger.error("Unbekannter Fehler. Backupdatei existiert noch:\n" +
               			 		  backup.getAbsolutePath(), UpdateApp.class);
	               	 success=false;
	               }
	             }
	         } catch(Exception e){}
             String infotext="";
             // No restart hint when EasyTax.mdb lies in the parent of the installation directory.
             if(new File(installDirFile.getParent(), "EasyTax.mdb").exists()){
            	 // no restart hint
             }else if(Diagnostics.needsAdminRights()){
            	 infotext="\nEasyTax wird neu gestartet.";
             } else infotext="\nStarten Sie EasyTax neu.";
             // A course-list-only update gets no box here; CourseListUpdate shows its own
             // messages.
             if(success && updateJar) new MessageBox(null, "Download erfolgreich abgeschlossen."+
            		 infotext, "Download beendet", MessageBox.INFO, Icons.DIALOG_ICON); 
             else{
            	 if(updateJar && !success && !jarUpdated && null != jarfile && jarfile.exists()){
            		 new MessageBox(null, "Die ursprüngliche Datei wurde " +
          					 "wiederhergestellt!"+infotext, "Abbruch", MessageBox.ERROR, Icons.DIALOG_ICON);
            	 } else if(!success) MessageBox.error(
            			 "Der Download ist fehlgeschlagen.\n" +
            			 "Eventuell ist eine Neuinstallation nötig.");
             }
         }
         exitWithMessage(null, 0);
  } // ''main
  
  /**
   * A null or empty message skips the dialog; the exit code selects only the console text.
   */
  static void exitWithMessage(String message, int exitCode){
	  if(null != message && !"".equals(message)) {
		new MessageBox(null, message, "Fehler", MessageBox.ERROR, Icons.DIALOG_ICON);
	  }
	  if(exitCode != 0) System.out.println("Abnormal termination!");
	  else if (Diagnostics.isTestRun()) System.out.println("Good Bye!");
	  else System.out.println("Update beendet.");
	  System.exit(exitCode);
  }

  /**
   * Creates a download dialog with "title" as title and downloads the given url to the given file location.
   * @param httpUrl the URL from which the file should be downloaded.
   * @param fullPath the local path with filename and extension.
   * @param title the title of the progressdialog.
   */
  public UpdateApp(String httpUrl, String fullPath, String title){
    super();
    this.setTitle(title);
    this.setResizable(false);
    
    // The thread disposes the dialog as soon as Downloader.download returns.
    Thread download=new Thread() { public void run() {
      Downloader.download(httpUrl, fullPath, UpdateApp.this.title);
      UpdateApp.this.dispose();
    }};

    download.start();


    this.setVisible(true);
  }
  
}
