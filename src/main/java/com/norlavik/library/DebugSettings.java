/*
 * Reads an optional properties file from external storage at most once and serves its API key, URL
 * prefix and URL path through static getters, each of which calls the synchronized load first.
 * Loaded is set only when the file exists, so until it appears every getter call checks for it
 * again.
 */
package com.norlavik.library;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSettings
{
  private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());
  private static boolean loaded = false;
  private static String urlPrefix = null;
  private static String apiKey = null;
  private static String urlPath;

  /**
   * If reading fails, the error is logged at debug level and loaded still becomes true, so the
   * fields stay null from then on; they are assigned only after load succeeds.
   */
  private static synchronized void loadSettings()
  {
    if (!loaded)
    {
      File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norlavik.library/settings.properties");
      if (file.exists())
      {
        try (FileInputStream in = new FileInputStream(file))
        {
          Properties properties = new Properties();
          properties.load(in);
          apiKey = properties.getProperty("credentials.apikey");
          urlPrefix = properties.getProperty("rest.urlprefix");
          urlPath = properties.getProperty("rest.urlpath");
        }
        catch (IOException e)
        {
          logger.debug("loading settings.properties failed", e);
        }
        loaded = true;
      }
    }
  }

  public static String getApiKey()
  {
    loadSettings();
    return apiKey;
  }

  /**
   * The file's value wins over the caller's: with rest.urlpath set to /v2 the result is /v2
   * whatever defaultPath is, and with the key absent defaultPath comes back unchanged.
   */
  public static String getServerPath(String defaultPath)
  {
    loadSettings();
    if (urlPath != null)
      defaultPath = urlPath;
    return defaultPath;
  }

  public static String getServerUrl()
  {
    loadSettings();
    return urlPrefix;
  }
}
