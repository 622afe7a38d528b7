/*
 * Loads a JSON parameter set for the app and answers typed lookups from it. Sources are tried in
 * order: a web download, then the privately stored copy of an earlier download, then a bundled
 * asset. Construction gathers country, app version, memory and disk figures and loads any stored
 * copy. The thread's run loop then calls onResume, which downloads, reparses, chooses a country
 * group and notifies listeners. Parsing fills paramsSection from the "Params" object under
 * paramsLock, and the getters read it under the same lock, trying keys with country, group and
 * version suffixes before the bare key.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyreno.mwx2.MWXSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParams2 extends Thread {
	private static final String WEB_ADDR = "https://params.example/adparams/";
	public static final String FILE_NAME = "adParamsDL.json";
	public static final String DEFAULT_FILE_NAME = "adparams.json";
	/**
	 * Set true once onResume has finished a load attempt, whatever its source.
	 */
	public boolean ready;
	public boolean cacheReady;
    protected Handler handler;
	protected Context con;
	protected long totalDiskSpaceMB;
	protected long availableDiskSpaceMB;
	protected double totalDeviceMemory;
	public String status;
	/**
	 * Reset to false at the start of each parseResult call and set to true on any read or parse
	 * failure; readFromCachedFile copies its inverse into cacheReady.
	 */
	public boolean parseError;
	private List<Object> listeners = new ArrayList<Object>();
	private JSONObject json;
	private boolean listenersNotified;
	private int    state;
	private long lastOnResumeTime;
	private String temp;
	private HashMap<String, Object> paramsSection;
	private String key;
    private String value;
	private String country;
	public static String userAgent;
	/**
	 * Used only as a monitor, so that loaders clearing and refilling paramsSection and getters
	 * reading it never interleave.
	 */
	private Boolean paramsLock = new Boolean(true);
	private String appName;
	protected int listenerTimeoutValue;
	private String appVersion;
	private String groupKey;
	
	protected static final boolean debugging = false;

	public AdParams2(Context con, String appName) {
		init(con, appName);
		start();
	}

	/**
	 * With noStart true the thread is not started, so nothing calls onResume until the caller
	 * does.
	 */
	public AdParams2(Context con, String appName, boolean noStart) {
		init(con, appName);
		if (noStart)
			return;

		start();
	}

	private void init(Context con, String appName) {
		this.status		= "New";
		this.con 		= con;
		this.paramsSection = new HashMap<String, Object>();
		this.appName = appName;
		// Country and version are resolved before the cache read because getGroupKey, called right
		// after a successful read, matches groups against country.
		if ((country = getUserCountry(con)) != null)
			Log.i("AdParams", "country=" + country);
		
		appVersion = getAppVersion(con);
		
        // Handler() binds to the looper of the constructing thread, so TimeoutTask later runs
        // there.
        handler = new Handler();
        getDeviceMemory();
        getDiskInfo();
		try {
			if (readFromCachedFile()) {
				status = "Cache";
				getGroupKey();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private String getAppVersion(Context con) {
        try {
        	Context ctx = con.getApplicationContext();
            String pkgName = ctx.getPackageName();
            return ctx.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        }
        catch (Exception e) {
        }
		// Reached when the package lookup throws; versionName itself is returned unchanged even if
		// it is null.
		return "0";
	}

	public synchronized void addListener(ParamListener l) {
    	if (listeners == null)
    		listeners = new ArrayList<Object>();
    	
    	listeners.add(l);
	}

	public synchronized void removeListener(ParamListener l) {
		listeners.remove(l);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * The first call reaches every listener. Once listenersNotified is true, the loop returns
	 * before the second listener, so later calls reach only the first one. Example with listeners
	 * A, B, C: the first load calls A, B, C; each reload calls only A.
	 */
	private synchronized void notifyListeners() {
		Iterator iter;
		try {
			if (listeners == null)
				return;
			
			iter = listeners.iterator();
			ParamListener l;
			int i=0;
			while(iter.hasNext()) {
				if ((i>0) && (listenersNotified))
					return;
				l = (ParamListener)iter.next();
				l.paramsChanged();
				i++;
			}
		} catch(Throwable t) {}
		listenersNotified = true;
	}

	protected List<Object> getListeners() {
		return listeners;
	}
	
	protected void setListeners(List<Object> listeners) {
		this.listeners = listeners;
	}

	public void setListenerTimeout(int timeout) {
		this.listenerTimeoutValue = timeout;
		// The delay is in seconds; for example, 5 posts TimeoutTask 5000 ms later on the handler's
		// looper. The value is stored but is not read elsewhere in this class.
		handler.postDelayed(TimeoutTask, timeout*1000);
	}
	
	/**
	 * Fires only if no load has notified listeners yet. It sets the flag and calls every listener
	 * except the first, index 0. If it wins the race against a load with listeners A, B, C, then B
	 * and C are called here and the later notifyListeners call reaches only A.
	 */
	private Runnable TimeoutTask = new Runnable() {
		public void run() {
			int i;
			try {
				handler.removeCallbacks(TimeoutTask);
			} catch (Throwable t) {}

			synchronized(AdParams2.this) {
				if (listenersNotified)
					return;
				listenersNotified = true;
			
				try {
					if (listeners == null)
						return;
					i=0;
					for(ParamListener l : (List<ParamListener>)(List)listeners) {
						if (i>0) {
							l.paramsChanged();
						}
						++i;
					}
				} catch(Throwable t) {}
			}
		}
	};
	
	/**
	 * Both section getters read the last successfully constructed json, so they return null until
	 * a parse succeeds.
	 */
	public JSONObject getSectionObject(String section) {
	    if (json == null)
	        return null;
	    try {
	        return json.optJSONObject(section);
	    }
	    catch (Throwable t) {}
	    return null;
	}

    public String getBuild() {
        if (json == null)
            return null;
        try {
            return json.getString("Build");
        }
        catch (Throwable t) {}
        return null;
    }
    
	public JSONArray getSectionArray(String section) {
	    if (json == null)
	        return null;
	    try {
	        return json.optJSONArray(section);
	    }
	    catch (Throwable t) {}
	    return null;
	}

	public String getString(Object key, String defaultReturnValue) {
		try {
			Object value = null;
			synchronized(paramsLock) {
				if (paramsSection == null) {
					return defaultReturnValue;
				}

				// Lookup order for a String key such as "interval" with country "US", group "G2"
				// and version "1.2": "interval-US-1.2", "interval-US", "interval-G2-1.2",
				// "interval-G2", "interval-1.2", "interval". The first hit wins, and a non-String
				// key skips the country and group forms.
				if ((country != null) && (key.getClass().equals(String.class))) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + country + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + country);
					if (value != null)
						return value.toString();
				}

				if ((groupKey != null) && (key.getClass().equals(String.class))) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + groupKey);
					if (value != null)
						return value.toString();
				}

				if (appVersion != null)
					value = paramsSection.get(key + "-" + appVersion);
				if (value == null)
					value = paramsSection.get(key);
	
				if (value == null)
					return defaultReturnValue;
			}
			return value.toString();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return defaultReturnValue;
	}

	/**
	 * Uses the same lookup order as getString, but a stored value that is not a JSONArray makes
	 * the cast throw, and an empty list is returned. Elements that cannot be read as strings end
	 * the copy early, keeping those already added.
	 */
	public ArrayList<String> getArray(Object key) {
		ArrayList<String> value = new ArrayList<String>();
		try {
			JSONArray arr = null;
			synchronized(paramsLock) {
				if (country != null) {
					if (appVersion != null)
						arr = (JSONArray)paramsSection.get(key + "-" + country + "-" + appVersion);
					if (arr == null)
						arr = (JSONArray)paramsSection.get(key + "-" + country);
				}
			
				if ((arr == null) && (groupKey != null)) {
					if (appVersion != null)
						arr = (JSONArray)paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if (arr == null)
						arr = (JSONArray)paramsSection.get(key + "-" + groupKey);
				}

				if (arr == null)
					arr = (JSONArray)paramsSection.get(key + "-" + appVersion);

				if (arr == null)
					arr = (JSONArray)paramsSection.get(key);
			}

			if (arr == null)
				return value;

			try {
				for(int i=0; i<arr.length(); i++) {
					value.add(arr.getString(i).toString());
				}
			} catch (Throwable t) {}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return value;
	}

	public boolean getBool(Object key, boolean defaultReturnValue) {
		try {
			Object value = null;
			synchronized(paramsLock) {
				if (paramsSection == null) {
					return defaultReturnValue;
				}

				if (country != null) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + country + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + country);
				}

				if ((value == null) && (groupKey != null)) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + groupKey);
				}
				
				if (value == null) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key);
				}
			}
			
			if (value == null)
				return defaultReturnValue;
			// Any value other than "true" or "false", compared case-insensitively, falls through
			// to the default; for example, "1" yields defaultReturnValue.
			if (value.toString().equalsIgnoreCase("true"))
				return true;
			if (value.toString().equalsIgnoreCase("false"))
				return false;

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return defaultReturnValue;
	}

	public int getInt(Object key, int defaultReturnValue) {
		try {
			Object value = null;
			synchronized(paramsLock) {
				if (paramsSection == null) {
					return defaultReturnValue;
				}

				if (country != null) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + country + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + country);
				}

				if ((value == null) && (groupKey != null)) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key + "-" + groupKey);
				}

				if (value == null) {
					if (appVersion != null)
						value = paramsSection.get(key + "-" + appVersion);
					if (value == null)
						value = paramsSection.get(key);
				}
			}
			if (value == null)
				return defaultReturnValue;
			try {
				// Parses the value's string form, so the JSON number 30 and the string "30" both
				// give 30, while "30.5" gives the default.
				return Integer.parseInt(value.toString());
			} catch (Throwable t) {
				return defaultReturnValue;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return defaultReturnValue;
	}

	public void onResume() {
		// Calls less than 5 seconds apart are ignored. For example, a call at 1000 ms followed by
		// one at 4000 ms does nothing on the second.
		if (lastOnResumeTime != 0) {
			if ((System.currentTimeMillis() - lastOnResumeTime) < (1000*5)) {
				return;
			}
		}
		
		lastOnResumeTime = System.currentTimeMillis();
    	// Fallback chain: web (which itself rereads the stored file), then the stored file alone,
    	// then the bundled default asset. Status becomes "Web", "Cache" or "Local" according to
    	// which one supplied the data.
    	if (!readFromWeb()) {
    		if (!readFromCachedFile())
    			readFromLocalFile(DEFAULT_FILE_NAME);
    		else
    			status = "Cache";
    	}

		// Recomputed after every load, since the group lists may have changed.
		getGroupKey();

		ready = true;
		notifyListeners();
	}
	
    private boolean readFromWeb() {
		try {
			String url;
			if (getAppName().startsWith("assets://")) {
				return readFromAssets(getAppName().substring(9));
			} else if (getAppName().startsWith("http://") || getAppName().startsWith("https://")) {
				url = getAppName();
			} else {
				String packages[] = { 
						"com.cyreno.YukonRussian",
						"com.cyreno.TriPeaksFree",
						"com.cyreno.AddictionSolitaire",
						"com.cyreno.CrownSolitaire",
						"com.cyreno.Hearts",
						"com.cyreno.BubbleShooter"
				};
				String hosts[] = { 
						"yukonrussian-ac2.params.example/adparams",
						"tripeaks-ac2.params.example/adparams",
						"addiction-ac2.params.example/adparams",
						"crownsolitaire-ac2.params.example/adparams",
						"hearts-ac2.params.example/adparams",
						"bubbleshooter-ac2.params.example/adparams",
						"params.example/adparams",
				};
				String name = this.con.getPackageName();
				
				// Packages in this list fetch from the host at the same index and send device
				// details as query parameters. Any other package uses WEB_ADDR plus the app name.
				if (Arrays.asList(packages).contains(name)) {
					int index = Arrays.asList(packages).indexOf(name);
					if (index == -1)
						url = WEB_ADDR + getAppName() + ".json";
					else {
						
				        if (MWXSettings.context == null)
				        	MWXSettings.context = this.con;
				        
						String deviceId = AdControl2.getMWXGlobalID();
						String osVer	= Build.VERSION.RELEASE;
						int    vol 		= getVolume();
						String conn		= getConn();
						String model	= Build.MODEL;
						
						// If con is not an Activity the cast throws, and the outer catch falls
						// back to readFromCachedFile. The ov and conn parameters are added only
						// when non-null; model, aud, mem and availstore are always sent.
						url = "https://" +
								Arrays.asList(hosts).get(index) + "/" +
								getAppName() + ".json" +
								"?ac2id=" + MWAdNetController.getISAQID((Activity) this.con) + "&" +
								(deviceId != null ? "gid=" + URLEncoder.encode(deviceId, "UTF-8") + "&" : "") +
								(osVer != null ? "ov=" + URLEncoder.encode(osVer, "UTF-8") + "&" : "") +
								(conn != null ? "conn=" + URLEncoder.encode(conn, "UTF-8") + "&" : "") +
								"model=" + URLEncoder.encode(model, "UTF-8") + "&" +
								"aud=" + vol +
								"&mem=" + URLEncoder.encode(String.valueOf(this.totalDeviceMemory), "UTF-8") +
								"&availstore=" + URLEncoder.encode(String.valueOf(this.availableDiskSpaceMB), "UTF-8");
						if (country!=null)
							url += "&country=" + URLEncoder.encode(country);
					}
				} else {
					url = WEB_ADDR + getAppName() + ".json";
				}
			}
			
			// On download failure this returns false without rereading the stored file; onResume
			// then does that reread itself.
			if (!downloadFromURL(url, FILE_NAME)) {
				return false;
			}
			
			status = "Web";
			return readFromCachedFile();

		} catch (Throwable t) {
		}
		return readFromCachedFile();
	}

	// Get device memory
	private void  getDeviceMemory() {
		try
		{
	        ActivityManager ac = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	        ac.getMemoryInfo(info);
	        totalDeviceMemory = info.totalMem;
	        // Divides bytes by 1.024E9, so a totalMem of 4,096,000,000 is reported as 4.0. The
	        // result is logged and sent as mem.
	        totalDeviceMemory = totalDeviceMemory / 1.024E9;
	        Log.i("AdParams", "totalDeviceMemory=" + totalDeviceMemory);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			totalDeviceMemory = 0;
		}
	}

    private void getDiskInfo() {
        
    	try {
            long total    = 0;
            long freeSize = 0;
            
            // Sums the system root partition and, when mounted, external storage. If anything
            // throws, both fields keep their earlier values, 0 when called from init.
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            freeSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File sdcard = Environment.getExternalStorageDirectory();
                stat = new StatFs(sdcard.getAbsolutePath());
                total += (long) stat.getBlockCount() * (long) stat.getBlockSize();
                freeSize += (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            }
            
            totalDiskSpaceMB = convertToMB(total);
            availableDiskSpaceMB = convertToMB(freeSize);
    	} catch (Throwable t) {}
    }

    private long convertToMB(long bytes) {
        // Integer division, so 5,000,000 bytes gives 4 MB; anything under one MiB gives 0.
        if (bytes >= 1048576 /* 1024 * 1024 */)
            return bytes / 1048576 /* 1024 * 1024 */;
        return 0;
    }

    private int getVolume() {
		try {
	        AudioManager audio = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
	        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        // Scales the music-stream volume to a percentage; for example, current 7 of max 15
	        // gives 100/15*7 ≈ 46.7, truncated to 46.
	        return (int)(100.0f/(float)maxVolume*(float)currentVolume);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
    }

    private String getConn() {
    	try
    	{
            ConnectivityManager connectivity = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, activeInfo is null, the next call throws, and null is
            // returned, so conn is left out of the URL.
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return "WiFi";
        
            return getCellularNetworkType(activeInfo);
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		return null;
    	}
    }

    private static String getCellularNetworkType(NetworkInfo info) {
        try
        {
			// Maps the mobile subtype to the generation label sent as conn; any subtype not listed
			// returns null and likewise omits conn.
			switch (info.getSubtype()) {

			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:   // 3G (EVDO rev. 0)
			case TelephonyManager.NETWORK_TYPE_EVDO_A:   // 3G (EVDO rev. A)
			case TelephonyManager.NETWORK_TYPE_HSDPA:    // 3.5G
			case TelephonyManager.NETWORK_TYPE_HSUPA:    // 3.75G
			case TelephonyManager.NETWORK_TYPE_EVDO_B:   // 3G (EVDO rev. B)
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "3G";

			case TelephonyManager.NETWORK_TYPE_GPRS:     // 2.5G
			case TelephonyManager.NETWORK_TYPE_EDGE:     // 2.75G
				return "2G";

			case 13: // TelephonyManager.NETWORK_TYPE_LTE:    // 4G
				return "4G";

			case 20: // TelephonyManager.NETWORK_TYPE_NR:     // 5G
				return "5G";

			default:
				return null; // Unknown type
			}
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        	return null;
        }
    }

    /**
     * Clear the adParamsDL.json in the cache
     *
     * @param con
     * 
     */
    public static void clearCache(Context con) {
        try {
	        // deleteFile also returns false when the file does not exist, so the log line appears
	        // after a clear of an absent cache too.
	        boolean clearResult = con.deleteFile(FILE_NAME);
	        if (!clearResult)
	        	Log.i("AdParams2", "unable to clear cache");
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }

	/**
	 * Replaces all params with the cached file's contents under paramsLock, so readers wait
	 * instead of seeing a half-filled map. A file that fails to parse is deleted so it is not
	 * reused, and this call returns false.
	 */
	private boolean readFromCachedFile() {
		try {
			InputStream inputStream = con.openFileInput(FILE_NAME);
			synchronized(paramsLock) {
				paramsSection.clear();
				parseResult(inputStream);
				if (parseError) {
					clearCache(con);
				}
			}
			// Set after the lock is released; a missing file throws from openFileInput before
			// this, leaving status unchanged, while other failures set "Exception".
			cacheReady = !parseError;
			inputStream.close();
			return cacheReady;
		} catch (Throwable t) {
			cacheReady = false;
			if (!(t instanceof FileNotFoundException)) {
				status = "Exception";
			}
		}
		return false;
	}

	private boolean readFromAssets(String filename) {
		try {
			
			InputStream inputStream = con.getAssets().open(filename);
			synchronized(paramsLock) {
				paramsSection.clear();
				parseResult(inputStream);
			}
			status = "Local";
			inputStream.close();
			return true;
		} catch (Throwable t) {}
		return false;
	}

	/**
	 * Loads the bundled default asset as the last fallback in onResume, with the same parse-error
	 * behaviour as readFromAssets.
	 */
	private boolean readFromLocalFile(String filename) {
		try {
			
			InputStream inputStream = con.getAssets().open(filename);
			synchronized(paramsLock) {
				paramsSection.clear();
				parseResult(inputStream);
			}
			status = "Local";
			inputStream.close();
			return true;
		} catch (Throwable t) {}
		return false;
	}

    /**
     * Reads the whole response into memory before writing, so an interrupted download never
     * replaces the cached file. MODE_PRIVATE writes a private file, overwriting any old one.
     */
    private boolean downloadFromURL(String address, String filename) {
		InputStream is = null;
		BufferedInputStream bis;
		FileOutputStream os = null;
		try {
			URL url = new URL(address);
			long time = System.currentTimeMillis();
			
			URLConnection conn = url.openConnection();
			// Bypass the cache
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if(userAgent!=null) {
				// The static userAgent, when set by any caller, is sent in a custom X-AdControl
				// header rather than in User-Agent.
				conn.setRequestProperty("X-AdControl",userAgent);
			}
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			MWByteArrayBuffer buffer = new MWByteArrayBuffer(4096);
			int b;
			// Reads one byte at a time through the buffered stream until end of stream, appending
			// each to the in-memory buffer.
			b = bis.read();
			while(b != -1) {
				buffer.append((byte) b);
				b = bis.read();
			}
			os = con.openFileOutput(filename, Context.MODE_PRIVATE);
			os.write(buffer.toByteArray());
		} catch(Throwable t) {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch(Throwable t2) {}
			return false;
		}
		try {
			bis.close();
			is.close();
			os.close();
		} catch(Throwable t) {}
		return true;
    }
    
    private String getAppName() {
    	return appName;
    }
    
	/**
	 * Starts with a 3072-byte buffer and grows it by 1024 bytes each time it fills, so a 5000-byte
	 * body passes through sizes 3072, 4096 and 5120. Fewer than 3 bytes returns null, and the
	 * bytes are decoded with the platform default charset.
	 */
	public static String getJSONString(InputStream stream) {
		try {
	        byte[] buf = new byte[3072];
	        int offset = 0;
	        int read = 0;
	        while(read != -1) {
   				read = stream.read(buf, offset, buf.length-offset);
		        if (read != -1) {
		        	offset += read;
		        	if (offset >= buf.length) {
		        		byte[] newbuf = new byte[buf.length + 1024];
		        		System.arraycopy(buf, 0, newbuf, 0, buf.length);
		        		buf = newbuf;
		        	}
		        }
	        }
        	if (offset < 3)
        		return null;
	        return new String(buf, 0, offset);
		} catch (Throwable t) {
		}
		return null;
	}    
	public String getGroupKey() {
		// groupKey is cleared first, so the getArray calls below consult only the country and
		// version forms of "G1" to "G5". The first list, checked in order, that contains the
		// country case-insensitively sets the group; with a null country nothing matches.
		groupKey = null;
    	for(int i=1; i<6; i++) {
    		ArrayList<String> arr = getArray("G" + i);
    		if (arr == null)
    			continue;
    		if (arr.size() == 0)
    			continue;
    		for(String s : arr) {
    			if (s.equalsIgnoreCase(country)) {
    				groupKey = "G" + i;
    				return groupKey;
    			}
    		}
    	}
    	return groupKey;
    }
    private String getUserCountry(Context context) {
        try {
        	
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Prefers the SIM's two-letter ISO code, then, on non-CDMA phones, the network's code,
            // then the default locale's country. Each is upper-cased, so "us" becomes "US".
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
    			String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Throwable t) {}
        String ret = null;
        Locale loc = Locale.getDefault();
        if (loc != null) {
        	ret = loc.getCountry();
        	if (ret != null)
        		ret = ret.toUpperCase(Locale.US);
        }
        return ret;
    }


    /**
     * Copies every key of the "Params" object into paramsSection without clearing it first;
     * callers clear the map under paramsLock beforehand. Values stay as JSON types, which is why
     * getArray can cast them to JSONArray.
     */
    private void processParams() {
    	try {
    		JSONObject obj = getSectionObject("Params");
    		if (obj != null) {
    			Iterator<String> iter = obj.keys();
    			if (iter != null) {
	    			// Iterates obj.length() times over the key iterator, taking one key per pass.
	    			for(int i=0; i<obj.length(); i++) {
	    				String key = iter.next();
				        paramsSection.put(key, obj.get(key));
					}
    			}
    		}
    	} catch(Throwable t) {
			t.printStackTrace();
    	}
    }
    
	private void parseResult(InputStream stream) {
		if (stream == null)
			return;

	    try {
	    	// json is replaced only when the new JSONObject is built; on failure the previous json
	    	// stays while paramsSection has already been cleared by the caller.
	    	parseError = false;
	    	String jsonString = getJSONString(stream);
	        json = new JSONObject(jsonString);
	        processParams();
	    } catch(Throwable t) {
	    	parseError = true;
	    }
	}

	@Override
	public void run() {
		while(true) {
			onResume();
			try {
				synchronized(this) {
					wait();
				}
			} catch(Throwable t) {}
		}
	}
}
