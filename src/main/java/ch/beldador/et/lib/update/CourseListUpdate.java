/*
 * Replaces the course list files of one canton and year with freshly downloaded ones while keeping
 * a way back. The constructor derives the directory and file prefix, then runs download. download
 * renames the current files to *.bak and starts a worker thread. That thread fetches each file as
 * *.tmp, installs or inflates it, and reopens the database. Failures on that path call rollback,
 * which moves the *.bak files back and reopens the database. The success flag is read through
 * isSuccess after the constructor returns.
 */
package ch.beldador.et.lib.update;

import ch.beldador.logging.Logger;
import ch.beldador.gui.MessageBox;
import ch.beldador.et.lib.db.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * <p>Updates the course list of a canton and year.
 * 
 * <p>Die bestehenden Dateien werden *.bak benannt, die neuen Dateien
 * heruntergeladen und die Datenbank neu geöffnet.
 * Bei einem Fehler werden die *.bak Dateien wiederhergestellt.
 */
public class CourseListUpdate extends UpdateDialog {

  /**
   * Extensions of the course list files. ".data" is downloaded compressed and unpacked.
   */
  final String[] extensions=new String[]{".properties", ".script", ".data"};
  /**
   * All file names are built as directory+filePrefix+extension, optionally followed by ".bak" or
   * ".tmp".
   */
  final String canton, year, baseUrl, directory, filePrefix;
  /**
   * Starts true and is only ever cleared, so no later step can turn a failure back into success.
   */
  boolean success = true;
  
  /** Returns wheather download was successful or not. */
  public boolean isSuccess() { return success; }
  /**
   * Creates a download dialog and downloads the course list files of the given canton and year.
   * @param baseUrl the URL from which the files should be downloaded.
   * @param courseDir the directory containing the course list directories.
   * @param canton the canton.
   * @param year the year.
   */
  public CourseListUpdate(String baseUrl, String courseDir, String canton, String year){
    super();
    this.canton=canton;
    this.year=year;
    this.baseUrl=baseUrl;
    // courseDir is concatenated without adding a separator, so it must end with one. For example,
    // "/opt/et/" with canton "ZH" and year "2023" gives "/opt/et/KLZH/" and prefix "kl2023", hence
    // files such as kl2023.script.
    this.directory=courseDir+"KL"+canton+File.separator;
    this.filePrefix="kl"+year;
    download();
  }
  
  /**
   * Downloads all files, after download replaces kl-files.
   * On error: rollback()
   */
  void download(){
	File dir = new File(directory);
	try{
		// A connection state other than 1 triggers a check, and the state is read again after a
		// fixed one-second wait. If it is still not 1, the method returns before any file is
		// renamed.
		if(Downloader.connectionState != 1) {
			Downloader.checkConnection(true);
			try { Thread.sleep(1000); } catch (Exception e) {}
			if(Downloader.connectionState != 1) {
				MessageBox.error("Keine Verbindung zum Internet.");
				success = false;
				return;
			}
		}
		Database.init();
		try { Thread.sleep(100); } catch (Exception e) {}
		if(!dir.exists() && !dir.mkdirs()){
			MessageBox.info("Das Verzeichnis für die Kursliste kann nicht erstellt werden.");
			throw new Exception("Fehler: Verzeichnis "+directory+" existiert nicht und kann nicht erstellt werden.");
		}
		for (int i=0;i<extensions.length;++i){
			String fileName=directory+filePrefix+extensions[i];
			File oldFile=new File(fileName);
			File backup=new File(fileName+".bak");
			// An old backup is deleted only when a current file exists to replace it; if the
			// current file is already gone, the backup stays as the only copy.
			if(backup.exists() && oldFile.exists())
				backup.delete();
			if(oldFile.exists() && !oldFile.renameTo(backup)){
				System.out.println("Warnung: Kann "+backup.getName()+" nicht umbenennen!");
			}
		}
		// Only reports files that are still in place; it does not stop the update.
		for (int i=0;i<extensions.length;++i){
			String fileName=directory+filePrefix+extensions[i];
		    File oldFile=new File(fileName);
		    if(oldFile.exists()){
			    System.out.println("Fehler: Originaldatei "+oldFile.getName()+" besteht noch!");
			}
		}
		
		// The finally block below hides and disposes the dialog on every exit of this thread,
		// including the early returns.
		Thread download=new Thread() { public void run() {
			try{
				for (int i=0;i<extensions.length;++i){
      				Logger.info("Notiz: Starte Download für "+filePrefix+extensions[i], getClass());
					// Each remote name is the local name plus ".hwi", e.g.
					// baseUrl+"kl2023.data.hwi", stored as kl2023.data.tmp.
					Downloader.download(baseUrl + filePrefix + extensions[i] + ".hwi",
          			directory + filePrefix + extensions[i] + ".tmp", title);
			    }

			    for (int i=0;i<extensions.length;++i){
					String fileName=directory+filePrefix+extensions[i];
					// .properties and .script are only renamed into place; .data stays as .tmp for
					// the inflate step.
					if(!".data".equals(extensions[i]))
						(new File(fileName+".tmp")).renameTo(new File(fileName));
				}

				try{ // *.data: entpacken
					String fileName=directory+filePrefix+".data";
				    File tmpFile=new File(fileName+".tmp");
				    // The .data download is zlib-compressed; it is inflated in 4096-byte chunks
				    // into the final file until read returns -1.
				    try (FileInputStream fis = new FileInputStream(tmpFile);
				    		InflaterInputStream iis = new InflaterInputStream(fis);
				    		FileOutputStream fos = new FileOutputStream(fileName)) {
				    int bufsize = 4096;
				    byte[] buf = new byte[bufsize]; int len;
				    while(true) {
				    	len = iis.read(buf, 0, bufsize);
				    	if(len == -1) break;
				    	fos.write(buf, 0, len);
				    }
				    fos.flush();
				    }
				} catch (FileNotFoundException fnfe){
					// A missing .tmp means the download did not produce the file, so the update
					// counts as cancelled and the backups are restored.
					MessageBox.error("Download der Kursliste abgebrochen.");
					rollback();
					return; // ab hier: Datenbank nicht weiterbearbeiten
				} catch (Exception e) {
					MessageBox.error(e.getLocalizedMessage());
					Logger.error(e.getLocalizedMessage(), getClass(), e);
					rollback();
					return;
				}
				if(Database.openDatabase(canton, Integer.parseInt(year)) != null){
					Logger.info("Datenbankverbindung erstellt.", getClass());
				} else {
					Logger.warn("Fehler: Kann nicht mit Datenbank verbinden!", getClass());
					// rollback
					for (int i=0;i<extensions.length;++i){
        				String fileName=directory+filePrefix+extensions[i];
						File backup=new File(fileName+".bak");
						File tmpFile=new File(fileName+".tmp");
						File newFile=new File(fileName);
	        			if(tmpFile.exists()) tmpFile.delete();
						if(backup.exists() && newFile.exists())
        					newFile.delete();
						if(backup.exists())
            				backup.renameTo(newFile);

					}
					if(Database.openDatabase(canton, Integer.parseInt(year)) != null){
          		  		Logger.error("Backup der Datenbank erfolgreich wiederhergestellt.", getClass());
					}
					MessageBox.error("Download der Kursliste fehlgeschlagen.");
					rollback(); // ab hier: Datenbank wiederherstellen
					return;
				}
			    // Backups and temporary files are removed only after a successful reopen, so every
			    // earlier step can still return to the old files.
			    for (int i=0;i<extensions.length;++i){
					String fileName=directory+filePrefix+extensions[i];
          			File backup=new File(fileName+".bak");
					File tmpFile=new File(fileName+".tmp");
					if(backup.exists())
          	 			backup.delete();
					if(tmpFile.exists())
          	 			tmpFile.delete();

				}
				MessageBox.info("Update der Kursliste erfolgreich abgeschlossen.");
			} catch (Exception e) {
				Logger.error("Exception inside Download-Thread.", getClass(), e);
				MessageBox.error("Download der Kursliste fehlgeschlagen.");
				rollback();
				return;
			} finally { setVisible(false); dispose(); }
        }};

		download.start();

		this.setTitle("Update Kursliste");
		
		setModal(true);
        setResizable(false);
        pack();
        setVisible(true);
	} catch (Exception e){
		Logger.error("Download fehlgeschlagen:\n"+e.getLocalizedMessage(),
				     getClass(), e);
		rollback();
		MessageBox.error("Download der Kursliste fehlgeschlagen.");
		return;
	}
  }
  
  /**
   * Restores the backed-up files and reopens the database.
   */
  void rollback(){
	  success = false;
	  try{
		  for (int i=0;i<extensions.length;++i){
				String fileName=directory+filePrefix+extensions[i];
        		File backup=new File(fileName+".bak");
				File oldFile=new File(fileName);
				if(backup.exists()){
					if(oldFile.exists())
						oldFile.delete();
        	 		backup.renameTo(oldFile);
				}
			}
		  // A null result is turned into an exception, so both failure paths end in the same
		  // reinstall message.
		  if(Database.openDatabase(canton, Integer.parseInt(year)) != null)
			  System.out.println("Datenbank wurde nach Abbruch des Downloads wiederhergestellt.");
		  else throw new Exception("Keine Verbindung zur Datenbank!");
	  } catch (Exception e){
		  Logger.error("Wiederherstellen der Datenbank nach Abbruch des Downloads nicht möglich.", getClass(), e);
		  MessageBox.error("Wiederherstellen der Datenbank fehlgeschlagen. Installieren Sie EasyTax neu.");
	  }
  }
}
