/*
 * Holds the values resolved for one QueueManager stanza: name, data path, mangled name, log path,
 * installation name and the ephemeral and sockets prefixes. It has getters for all of them and
 * setters for all but the two prefixes.
 */
package garrilor;

import java.io.File;

public class QM {

  public static final String SHORT_COPYRIGHT_STRING =
    "(c) Copyright Acme Software 2005, 2011";
  public static final String SCCSID =
    "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg " +
    "pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/QM.java";
  public static final String LONG_COPYRIGHT_STRING =
    "Licensed Materials - Property of Acme Software 63H9336 " +
    "(c) Copyright Acme Software 2005, 2008. All Rights Reserved. " +
    "US Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Acme Software.";
  private String name;
  private String dataPath;
  private String mangledName;
  private String logPath;
  private String installationName;
  private String ephemPrefix;
  private String socketsPrefix;

  public QM(String name, String dataPath, String mangledName, String logPath, String installationName, String ephemPrefix, String socketsPrefix) {
    this.name = name;
    this.dataPath = dataPath;
    this.mangledName = mangledName;
    // logPath is stored before the loop below strips it: '/logs/QMA//' becomes '/logs/QMA', and a
    // log path made only of separators becomes empty.
    this.logPath = logPath;
    this.ephemPrefix = ephemPrefix;
    this.socketsPrefix = socketsPrefix;
    /* remove any file separators at the end of the log paths */
    while (this.logPath.endsWith(File.separator))
      this.logPath = this.logPath.substring(0, this.logPath.length() - 1);
    this.installationName = installationName;
  
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDataPath() {
    return dataPath;
  }

  public String getLogpath() {
    return logPath;
  }

  public String getEphemPrefix() {
    return ephemPrefix;
  }          

  public String getSocketsPrefix() {
    return socketsPrefix;
  }          

  public void setDataPath(String dataPath) {
    this.dataPath = dataPath;
  }

  public String getMangledName() {
    return mangledName;
  }

  public void setMangledName(String mangledName) {
    this.mangledName = mangledName;
  }

  /**
   * Unlike the constructor, this stores the path as given, trailing separators included.
   */
  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }

  public String getInstallationName() {
    return installationName;
  }

  public void setInstallationname(String installationName) {
    this.installationName = installationName;
  }
}
