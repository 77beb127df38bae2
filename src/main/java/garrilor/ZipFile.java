package garrilor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * About class ZipFile - this class is a wrapper around a zip output file
 */
public class ZipFile {
    
    public final static String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
    public final static String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/ZipFile.java";
    public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    /**
     * Size of both the byte and the char buffers used to copy file data.
     */
    private final static int buffer_size = 8192;
    
    private FileOutputStream outf;
    private ZipOutputStream out;
    
    private File outFile;
    private Logger logger;
    /**
     * Path of the archive itself, compared as a string so the archive is not added to itself.
     */
    private String Filename;
    
    /**
     * Entry names already written. ZipOutputStream rejects a duplicate name with a ZipException,
     * so names are checked here first.
     */
    private Set<String> outFiles; 
    
    /**
     * 
     * @return the filename of the zip file
     */
    public String getFilename(){
        return Filename;
    }
   
    /**
     * Constructor for this class, sets up the output zip file/stream
     * @param outFile the zipfile
     */
    public ZipFile(File outFile) throws Exception{
        this.outFile = outFile;
        logger = Logger.getInstanceOf();
        // Opening the stream creates or truncates the file at once. The file is not a valid
        // archive until close.
        outf = new FileOutputStream(outFile);
      
        outFiles = new HashSet<String>();
        out = new ZipOutputStream(new BufferedOutputStream(outf));
        Filename = this.outFile.getPath();
        logger.log("","created new zipfile called " + Filename, 'V');

    }
    
    /**
     * Add a file to the zip file archive
     * @param file is the full filename (path/file/extension) of the file to add
     * @param outName the entry name to use, or null to derive it from the file name
     * @param includeData whether to attempt to include the file data as well
     * @param recursive whether to keep the directory structure in the entry name
     * @param EBCDICtoASCII whether to convert the file data from EBCDIC
     */
    public boolean addFile(String file,String outName, boolean includeData, boolean recursive, boolean EBCDICtoASCII) throws Exception{
        // True also when the file is skipped as the archive itself, as a duplicate entry name, or
        // because includeData is false. False when the file is missing or an exception occurs.
        boolean ret = true;
        FileInputStream in = null;
        try{
            File f = new File(file);
            String filename = f.getName();
            logger.log("addFile", " file: " + filename + " fullname: " + file);
            
            // check if file has been created
            if((f.exists()) && (f.isFile())) {
                // check we are not the file we are writing to
                if(!file.equals(Filename)){
                    
                    // With includeData false nothing is written to the archive, and only the log
                    // line below records the file.
                    if(includeData){
                        in = new FileInputStream(file);
                        InputStreamReader translator = null;
                        BufferedInputStream bufin = null;
                        if (EBCDICtoASCII) {
                            try {
                                logger.log("Attempting to convert file from ebcdic to ascii");
                                // Cp037 is an EBCDIC code page. When the runtime lacks it, the
                                // bytes are copied unconverted.
                                translator = new InputStreamReader(in, "Cp037");
                            } catch (Exception e) {
                                logger.log("Cannot use Cp037 - Files will be added, but not converted to ascii:" + e);
                                bufin = new BufferedInputStream(in, buffer_size);
                            }
                        } else {
                            bufin = new BufferedInputStream(in,buffer_size); 
                        }
                        
                        ZipEntry e = null;
                        
                        // add files without relative path when the structure is not kept
                                                            
                        if (recursive) {
                            // replaceAll takes Registry.SEPARATOR as a regular expression.
                            if(outName != null) {
                                // use the requested out path with the filename
                                e = new ZipEntry(outName.replaceAll(Registry.SEPARATOR,"/"));
                            } else {
                                // For an absolute path, leading separators are dropped so the
                                // entry name is relative. For example, /var/x/y.log starts as
                                // var/x/y.log.
                                if (file.indexOf(File.separator) == 0) {
                                    // replace all the Registry.SEPARATORS with /
                                    String entryName = file.substring(1).replaceAll(Registry.SEPARATOR,"/");
                                
                                    // remove any that were doubled up
                                    while (entryName.indexOf(File.separator) == 0) {
                                        entryName = entryName.substring(1).replaceAll(Registry.SEPARATOR,"/");
                                    }

                                    e = new ZipEntry(entryName);  // make an Entry in the zip file with the filename passed in
                                } else {
                                    // For a drive-letter path the first three characters go, so
                                    // C:\logs\a.txt gives logs\a.txt before separators are
                                    // rewritten.
                                    if(file.indexOf(':') == 1){
                                        e = new ZipEntry(file.substring(3).replaceAll(Registry.SEPARATOR,"/"));
                                    } else {
                                        // relative path
                                        e = new ZipEntry(file.replaceAll(Registry.SEPARATOR,"/"));
                                    }
                                }
                            }
                        } else {
                            logger.log("Adding '" + filename + "' without directory structure.");
                            
                            // just use the filename as the Entry name
                            e = new ZipEntry(filename);
                        }

                        e.setTime(f.lastModified());      // use the last modified date for the zip date
                        // A repeated name is skipped before putNextEntry and still reported as
                        // success.
                        if(!outFiles.add(e.getName())){
                            // entry already in the archive
                            in.close();
                            return ret;
                        }
                        out.putNextEntry(e);              // stick it in
                        
                        // bufin is null only when the Cp037 reader was created.
                        if(bufin != null){
                            int read;
                            // time to read all that data in and then write it out
                            byte data[] = new byte[buffer_size];
                            while ((read = bufin.read(data,0,buffer_size)) != -1)
                                out.write(data,0,read);
                            bufin.close();
                        } else {
                            // time to read all that data in and then write it out
                            int read;
                            char data[] = new char[buffer_size];
                            while ((read = translator.read(data,0,buffer_size)) != -1) {                            
                                String s = new String(data, 0, read);
                                // Each decoded char becomes one ISO-8859-1 byte, and characters
                                // outside that set are written as '?'.
                                byte[] b = s.getBytes("ISO-8859-1");
                                out.write(b,0,b.length);
                            }
                            translator.close();
                        }
                        // The entry must be closed before the next putNextEntry.
                        out.closeEntry();
                        in.close();
                    }
                    // log that we write a file anyway!
                    logger.log("","added file " + file);
                }
            } else {
                ret = false;
                logger.log("","failed to find file " + file);
            }
            
        } catch (Exception e){
            // Any failure, including one from the archive stream, is returned as false rather than
            // thrown.
            ret = false;
            logger.log("Error: writing file (" + outFile.getName() + ") " + e.getMessage(),true);
            if (in != null) try { in.close(); } catch (IOException ie) {}
        }
        return ret;
       
    }
    
    
    /**
     * Add all the files in a directory to the zip archive
     * @param f the directory f = new File(directory) can be called with '.'
     * @param includeData true - whether to include data or just names of files
     * @param keepStruct whether to keep the directory structure in the entry names
     * @param recurse true if you want to traverse sub-directories, false otherwise
     * @param EBCDICtoASCII whether to convert the file data from EBCDIC
     */
    public boolean addFiles(File f,boolean includeData, boolean keepStruct, boolean recurse, boolean EBCDICtoASCII) {
        // Defaults: every file, entry names not tied to a base path, and nothing excluded.
        return addFiles(f,includeData,keepStruct,recurse,"",EBCDICtoASCII,"",null);
    }
    
    /**
     * Add all the files in a directory to the zip archive
     * @param f the directory f = new File(directory) can be called with '.'
     * @param includeData whether to include data or just names of files
     * @param keepStruct whether to keep the directory structure in the entry names
     * @param recurse whether to traverse sub-directories, false otherwise
     * @param Detail file name pattern ('*' wildcards) to match, "" or "*" for all files
     * @param EBCDICtoASCII whether to convert the file data from EBCDIC
     * @param basePath path from which the entry names start, "" for none
     * @param excludeName name of a file to skip, or null
     */
    public boolean addFiles(File f,boolean includeData, boolean keepStruct, boolean recurse, final String Detail, boolean EBCDICtoASCII, String basePath, String excludeName) {
        boolean ret = true;
        String fn = "";
        try{
            // check if the destination file has been created
            if((f.exists()) && (f.isDirectory())) {
                
                File files[] = null;
                
                // File.listFiles(FilenameFilter)
                if (Detail.equals("") || Detail.equals("*")) {
                    // listFiles returns null on an I/O error, which is reported below as no files
                    // found.
                    files = f.listFiles();
                } else {
                    FilenameFilter filefilter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            String parent = dir.getPath();
                            File d = new File(parent + File.separator +name);
                            // We always want to descend down dirs
                            if (d.isDirectory()) {
                                // Directories pass the filter so that recursion still reaches the
                                // files below them.
                                return true;
                            }
                            
                            // Converts the wildcard to a regular expression. Dots are escaped
                            // first, then * becomes .*, so *.log gives .*\.log; the other order
                            // would escape the dot added for *. The whole name must match, and
                            // case is significant.
                            return name.matches(Detail.replace(".", "\\.").replace("*", ".*"));
                        }
                    };
                    try {
                        // Other regex characters in Detail pass through unchanged. A malformed
                        // pattern throws from inside listFiles and leaves files null.
                        files = f.listFiles(filefilter);
                    } catch (PatternSyntaxException e) {
                        logger.log("Syntax error in a regular-expression pattern: " + Detail + ", matching 0 files");
                    }
                }
                
                
                if (files != null && files.length >= 1) {
                    for(int i=0;i<files.length;i++) {
                        // Compared without regard to case, and at every depth, since excludeName
                        // is passed down.
                        if (excludeName != null && files[i].getName().equalsIgnoreCase(excludeName)) {                      
                            logger.log("Skipping excluded file " + excludeName);
                        } else {
                            // Built from f.getPath(), so the archive is recognised only when its
                            // path is spelt the same way.
                            String currentFilePath = f.getPath() + File.separator + files[i].getName();
                            fn = currentFilePath;
                            // check we are not the file we are writing to
                            if(!currentFilePath.equals(Filename)){
                                File check = new File(currentFilePath);
                                // check we have a valid file
                                if((check.exists()) && (check.isFile())){
                                    if(includeData){
                                        // error is true while a failure belongs to the archive
                                        // stream. Such a failure is rethrown and ends this
                                        // directory through the outer handler with false. Failures
                                        // opening or reading a source file are logged, and the
                                        // loop goes on.
                                        boolean error = false;
                                        FileInputStream in = null;
                                        try {
                                            InputStreamReader translator = null;
                                            BufferedInputStream bufin = null;
                                            in = new FileInputStream(currentFilePath);
                                            if (EBCDICtoASCII) {
                                                try {
                                                    logger.log("Attempting to convert file from ebcdic to ascii");
                                                    translator = new InputStreamReader(in, "Cp037");
                                                } catch (Exception e) {
                                                    logger.log("Cannot use Cp037 - Files will be added, but not converted to ascii:" + e);
                                                    bufin = new BufferedInputStream(in, buffer_size);
                                                }
                                            } else {
                                                bufin = new BufferedInputStream(in,buffer_size);
                                            }

                                            // From here through putNextEntry, any failure counts
                                            // as an archive failure.
                                            error = true;
                                            ZipEntry e = null;
                                            // add files without relative path when the structure is not kept
                                            if (keepStruct) {
                                                if (basePath.length() > 0) {
                                                    // basePath must occur in every path below it, and
                                                    // the entry name starts at its first occurrence.
                                                    // C:\data\logs\a.txt with basePath logs gives
                                                    // logs\a.txt before separators are rewritten.
                                                    e = new ZipEntry(currentFilePath.substring(currentFilePath.indexOf(basePath)).replaceAll(Registry.SEPARATOR,"/"));
                                                } else {
                                                    if (currentFilePath.indexOf(File.separator) == 0) {
                                                        String entryName = currentFilePath.substring(1).replaceAll(Registry.SEPARATOR,"/");

                                                        // remove any that were doubled up
                                                        while (entryName.indexOf(File.separator) == 0) {
                                                            entryName = entryName.substring(1).replaceAll(Registry.SEPARATOR,"/");
                                                        }

                                                        e = new ZipEntry(entryName);  // make an Entry in the zip file with the filename passed in
                                                    } else {
                                                        if(currentFilePath.indexOf(':') == 1){
                                                            e = new ZipEntry(currentFilePath.substring(3).replaceAll(Registry.SEPARATOR,"/"));
                                                        } else {
                                                            // relative path
                                                            e = new ZipEntry(currentFilePath.replaceAll(Registry.SEPARATOR,"/"));
                                                        }
                                                    }
                                                }
                                            } else {
                                                String filename = files[i].getName();
                                                logger.log("Adding '" + filename + "' without directory structure.");

                                                // just use the filename as the Entry name
                                                e = new ZipEntry(filename);                                            
                                            }
                                            e.setTime(check.lastModified());
                                            // A repeated name closes the source and moves on
                                            // without writing.
                                            if(!outFiles.add(e.getName())){
                                                // entry already in the archive
                                                in.close();
                                                continue;
                                            }
                                            out.putNextEntry(e);
                                            error = false;
                                            if(bufin != null){
                                                int read;
                                                // time to read all that data in and then write it out
                                                byte data[] = new byte[buffer_size];
                                                while ((read = bufin.read(data,0,buffer_size)) != -1) {
                                                    error = true;
                                                    out.write(data,0,read);
                                                    error = false;
                                                }
                                                bufin.close();
                                            } else {
                                                int read;
                                                // time to read all that data in and then write it out
                                                char data[] = new char[buffer_size];
                                                while ((read = translator.read(data,0,buffer_size)) != -1) {
                                                    String s = new String(data, 0, read);
                                                    byte[] b = s.getBytes("ISO-8859-1");
                                                    error = true;
                                                    out.write(b,0,b.length);
                                                    error = false;
                                                }
                                                translator.close();
                                            }
                                            error = true;
                                            out.closeEntry();
                                            error = false;
                                            in.close();
                                        } catch (Exception e2) {
                                            logger.log("Error including file " + currentFilePath + ", " + e2.getMessage());
                                            if (in != null) try { in.close(); } catch (IOException ie) {}
                                            if (error) {
                                                // only throw if we did it whilst writing the zip file
                                                throw e2;
                                            }
                                            // otherwise print out a warning and carry on with the next.
                                            logger.log("ERROR: Cannot read from file " + currentFilePath + " due to an exception:",true);
                                            logger.log("  " + e2.getMessage(),true);
                                            
                                        }
                                    }
                                    // log that we add a file anyway!
                                    logger.log("","added file " + currentFilePath);
                                } else if (check.isFile()){
                                    logger.log("","failed to find file " + currentFilePath);
                                } else if (check.isDirectory() && recurse) {
                                    // Directories are entered only when recurse is set; otherwise
                                    // they are passed over without a log line.
                                    logger.log("ZipFile", "" + currentFilePath + " is a directory, attempting to add files from within");
                                    if (basePath.length() > 0) {
                                        // The child's basePath runs from the first occurrence of
                                        // basePath in this directory's path, so deeper entries
                                        // keep names from the original base down. A failed
                                        // subdirectory clears ret, but the listing carries on.
                                        ret &= addFiles(check,includeData,keepStruct,recurse,Detail,EBCDICtoASCII, currentFilePath.substring(currentFilePath.indexOf(basePath)), excludeName);
                                    } else {
                                        ret &= addFiles(check,includeData,keepStruct,recurse,Detail,EBCDICtoASCII, "", excludeName);
                                    }
                                }
                            }
                        }
                    }
            } else {
                    logger.log("no files found in directory " + f.getPath());
                }       
            } else {
                logger.log("","failed to find directory " + f.getPath());
            }
        } catch (Exception ex) {
            // Reached by a rethrown archive failure or any other exception. Files after it in this
            // directory are not added.
            ret = false;
            String err = "Error: adding file (" + fn + ") " + ex.getMessage();
            logger.log(err);
        }
        
        return ret;
    }
            
    /**
     * Closing the ZipOutputStream writes the central directory, so the archive is incomplete until
     * then. Closing outf again after the chain is closed has no effect.
     */
    public void close() throws IOException {
        out.flush();
        out.close();
        outf.close();
    }
    
}
