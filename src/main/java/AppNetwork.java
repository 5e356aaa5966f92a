/*
 * Builds and stores a per-device user id, then uses it to sign and assemble service URLs, opens
 * pages in an in-app browser, and starts background check tasks. saveUserInfo takes a numeric id
 * from the device IMEI, a cached id file, or a time-seeded random number, base-31 encodes it, and
 * writes it into two record stores. loadUserInfo reads those stores back, and most URL builders
 * take either the UID or the whole stored query string from the first store. Static fields hold
 * the phone model, channel, optional user id and hosts set at startup. setPhoneModel must run
 * before saveUserInfo, because getDeviceId lowercases the model. The update, notice and ad
 * starters each keep one connector in a static field and launch a task thread.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 网络访问相关的类
 */
public final class AppNetwork {
    
    /**
     * These connectors live across calls; the starters close an existing one rather than creating
     * another.
     */
    static HttpConnector updateConnection = null;     /* 升级检测 */
    static HttpConnector noticeConnection = null;     /* 公告检测 */
    static HttpConnector adConnection = null;         /* 广告检测 */
    
 
    /**
     * Created on the first openBrowser call and resumed on later ones.
     */
    private static BrowserCanvas browser = null;/* 浏览器 */
    /**
     * Lowercased, cut at the first '/', and URL-encoded by setPhoneModel; it is an empty string
     * when set with null.
     */
    private static String phoneModel;// 机型
    private static String channel;  // 渠道
    /**
     * Set at most once through setUserId; when it is non-null it is added to signatures and sent
     * as IdUser.
     */
    private static String userId = null;
    /**
     * Override hosts for singer images and lyrics; null selects the built-in default host.
     */
    private static String imgHost=null;
    private static String krcHost=null;
    

    /**
     * 存储用户信息
     * 
     * @param infoMode
     *            存储方式
     */
	public static void saveUserInfo(int infoMode) {
    	// The id source is picked in this order: device IMEI, then the digits cached in id2 under
    	// the data folder, then a new time-seeded id. Record-store and encoding failures are
    	// printed and end the method without rethrowing.
    	System.out.println("\u0412\u0435\u0440\u0441\u0438\u044f:"+23000);
		try {
			final RecordStore recordUmb;
			RecordStore recordId;
			byte[] infoBytes;
			int length;
			final long time;
			String info;
			// 初始化对象
			recordUmb = RecordStore.openRecordStore("userInfo1", true);
			// 获得设备IMEI
			String imei = getDeviceId();
			// nt is both the seed for a generated id and the D timestamp stored in both records,
			// so the two records share one instant.
			final long nt = System.currentTimeMillis();
			// This array is passed to readFile, and dataLen[0] then sets the size of the read
			// buffer.
			final int dataLen[] = new int[1];
			// Stays true only when the id came from the IMEI or was read back from id2. A false
			// value makes the end of the method write the id to id2 so that later runs reuse it.
			boolean umbFileExists = true; //初始化umb文件不在标志
			// The cached file is consulted only when no IMEI was found, and an empty property
			// counts as not found.
			if (imei == null || imei.equals("")) {
				if(FileControl.fileExists(Config.rootPath
						+ "MusicPlayer/data/"+ "id2") == true){
				InputStream iStream = FileControl.readFile(Config.rootPath
						+ "MusicPlayer/data/" + "id2", dataLen);
					if (iStream != null) {
						final byte[] dataBytes = new byte[dataLen[0]];
						boolean umbValNotError = true; //umb内容出错不在标志
						// 读取Umb内容
						try {
							// A read failure falls back to a generated id and marks the file for
							// rewriting.
							iStream.read(dataBytes);
							iStream.close();
							info = new String(dataBytes, "UTF-8");
						} catch (IOException e) {
							umbValNotError = false; // umb值出错
							info = "" + generateUserId(nt);
						}
						if(umbValNotError == false){ //umb值有问题
							umbFileExists = false; //umb值出错, 表示umb文件不存在
						}
					} else { // 打开umb的文件时出错!!
						info = "" + generateUserId(nt);
						umbFileExists = false; //打开umb文件时出错
					}
				} else{ // umb的文件不存在
					info = "" + generateUserId(nt);
					umbFileExists = false;
				}
				
			} else{ //获取到了IMEI
				info = imei;
			}
			// Only digits survive, so encodeBase31 can parse the value as a long. For example,
			// "35-20941" becomes "3520941".
			final String reIMEI = digitsOnly(info);
			final String umb = encodeBase31(reIMEI, 31); // UMB
			time = nt;
			// userInfo1 holds a query string that starts with UID=. The URL builders append it
			// right after '?', and readStoredUid cuts the UID out of it.
			info = "UID=" + umb + "&D=" + time + "&V=" + 23000
					+ "&M=" + phoneModel + "&INFO=" + 0;
			infoBytes = info.getBytes();
			// Each store keeps one record: the first save adds record 1, and later saves overwrite
			// it.
			length = recordUmb.getNumRecords();
			if (length == 0) {
				recordUmb.addRecord(infoBytes, 0, infoBytes.length);
			} else {
				recordUmb.setRecord(1, infoBytes, 0, infoBytes.length);
			}
			recordUmb.closeRecordStore();
			recordId = RecordStore.openRecordStore("userInfo2", true);
			// userInfo2 holds the same values joined with no separators; buildSign hashes this
			// text.
			info = umb + time + 23000 + 0;
			infoBytes = info.getBytes();
			length = recordId.getNumRecords();
			if (length == 0) {
				recordId.addRecord(infoBytes, 0, infoBytes.length);
			} else {
				recordId.setRecord(1, infoBytes, 0, infoBytes.length);
			}
			recordId.closeRecordStore();
			// The digits written here are the unencoded ones, so reading them back on a later run
			// produces the same UID.
			if (umbFileExists == false){
				FileControl.createDirectory(Config.rootPath + "MusicPlayer/");
				FileControl.createDirectory(Config.rootPath + "MusicPlayer/data/");
				FileControl.writeFile(Config.rootPath + "MusicPlayer/data/"
						+ "id2", reIMEI.getBytes("UTF-8"));
			}
		} catch (RecordStoreFullException e) {
			// 存储满抛出此异常
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

    /**
     * 从系统中读取用户相关信息
     * @param type 读取类型
     */
    public static String loadUserInfo(final int type) {
        // Type 0 reads userInfo1 and any other type reads userInfo2. Stores are opened without
        // creation, so a missing store raises RecordStoreNotFoundException, which is printed and
        // yields null; an empty store also yields null.
        RecordStore recordUmb = null;
        String info = null;
        
        try {
            if (type == 0) {
                recordUmb = RecordStore.openRecordStore("userInfo1", false);
                switch(recordUmb.getNumRecords()) {
                case 0:
                    break;
                default:
                    info = new String(recordUmb.getRecord(1));
                }
                recordUmb.closeRecordStore();
                if (info == null) {
                    return null;
                }
                return info;
            } else {
                recordUmb = RecordStore.openRecordStore("userInfo2", false);
                switch(recordUmb.getNumRecords()) {
                case 0:
                    break;
                default:
                    info = new String(recordUmb.getRecord(1));
                }
                recordUmb.closeRecordStore();
                if (info == null) {
                    return null;
                }
                return info;
            }
            
        } catch (RecordStoreFullException ex) {
        	// 存储满抛出此异常
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
    /**
     * 
     * @return umb
     */
    public static String readStoredUid() {
            // Starting at index 4 skips "UID=", and the cut stops before "&D=". For example,
            // "UID=xa&D=..." gives "xa". The result is null when userInfo1 cannot be read.
            String recordInfo = loadUserInfo(0);
            if( recordInfo != null )
                recordInfo = recordInfo.substring(4, recordInfo.indexOf("&D="));
            
        return recordInfo;
    }
    
    /**
     * Hashes a constant prefix followed by the lowercased userInfo2 record, the page flag and the
     * channel. openAdvice passes 4, openAdPage 3 and buildDemoUrl 7, matching the A value those
     * URLs send where they send one.
     */
    private static String buildSign(int pageFlag) {
    	HexDigester digester = new HexDigester();
        String dataToSign = loadUserInfo(1);
        dataToSign+=pageFlag;
        dataToSign+=(String) null;
        dataToSign+=channel;
		return digester.digestHex("SIGN_KEY_PLACEHOLDER"
				+ dataToSign.toLowerCase());
	}
    
    /**
     * 构造酷狗秀订秀列表的地址
     * @param filename 歌曲名
     * @param playback 播放位置（秒）
     * @param length 歌曲长度（秒）
     * @return 完整地址
     */
    public static String buildRingOrderUrl(String filename,
            int playback,int length){
        
        // Only the file name is URL-encoded as UTF-8; the two ints are appended as decimals.
        return "http://m.musicservice.example/EntCenter/KgPlayer/RingSearchOrder.aspx?"
            +"k="+UrlEncoder.encodeWithCharset(filename, "UTF-8")+"&playback="+playback+"&length="+length;
    }
    public static void openAdvice() throws ConnectionNotFoundException {
        String url="http://mkg.musicservice.example/Advice.aspx?";
        // The stored userInfo1 query string supplies UID, D, V, M and INFO directly after '?'.
        url+=AppNetwork.loadUserInfo(0);
        url+="&P="+AppNetwork.channel;
        url+="&O="+(String) null;
        url+="&K="+buildSign(4);
        openBrowser(url,KuGouPlayer.instance);
    }
    
	/**
	 * R carries the caller's flag; for example, openUcWeb passes "ucweb". openBrowser lowercases
	 * the finished URL.
	 */
	public static void openAdPage(String flag) throws ConnectionNotFoundException {
		String url = "http://mkg.musicservice.example/ad.aspx?";
		url += AppNetwork.loadUserInfo(0);
		url += "&A=" + 3;
		url += "&O=" + (String) null;
		url += "&K=" + buildSign(3);
		url += "&P=" + AppNetwork.channel;
		url += "&R=" + flag;
		openBrowser(url, KuGouPlayer.instance);

	}
    
   
    
	/**
	 * Returns the URL instead of opening it, already lowercased, including the stored UID and the
	 * signature.
	 */
	public static String buildDemoUrl() {
		String url = "http://mobile.musicservice.example/kugoowap/demo.aspx?";
		url += AppNetwork.loadUserInfo(0);
		url += "&A=" + 7;
		url += "&O=" + (String) null;
		url += "&K=" + buildSign(7);
		url += "&P=" + AppNetwork.channel;
		url += "&c=1";
		url = url.toLowerCase();
		return url;
	}

	public static void openUcWeb() throws ConnectionNotFoundException {
		String flag = "ucweb";
		AppNetwork.openAdPage(flag);
	}
	
	/**
	 * The UID is cut from userInfo1 as in readStoredUid, so saveUserInfo must have stored a record
	 * first. The name is always encoded; singer and title are encoded only when non-null.
	 */
	public static String buildSingerImageUrl(String name, String singer,
			String title, int version, int width, int height, boolean id3true) {
		final String fileName;
		String userid;
		HexDigester digester = new HexDigester();
		userid = AppNetwork.loadUserInfo(0);
		
		userid = userid.substring(4, userid.indexOf("&D="));
		fileName = UrlEncoder.encodeWithCharset(name, "UTF-8");
		if(singer!=null)		singer=UrlEncoder.encodeWithCharset(singer, "UTF-8");
		if(title!=null)		title=UrlEncoder.encodeWithCharset(title, "UTF-8");
		
		// The md5 value is a hex digest over the constant prefix, the UID, client version 23000,
		// os value 18 and, when set, the user id. These must match the values sent in the query.
		String md5 = digester.digestHex("SIGN_KEY_PLACEHOLDER22"
				+ userid+(String) null + 23000
						+ 18+(userId!=null?userId:""));
		 String image_url = "http://"+
	     (imgHost!=null?imgHost:"img.musicservice.example") +
	     "/newmkg/ImgSinger.aspx?";//歌手图片地址
		 // IdUser is sent only when a user id was set, and id3true=x only when the flag is true.
		 image_url+="netver=22"
		          + "&model=" + AppNetwork.phoneModel + "&screenx=" + width
		          + "&screeny=" + height + "&filename=" + fileName
		          + "&id3singer=" + singer + "&id3song=" + title
		          + "&userid=" + userid + "&oemid="+(String) null+"&ver=" + 23000
		          + "&os=" + 18 +
		        (userId!=null?"&IdUser="+userId:"")+
		         "&md5=" + md5+
		        (id3true?"&id3true="+"x".charAt(0):"");
		 
		        // Lowercasing runs after encoding and hashing, so letters inside percent escapes
		        // are lowercased too.
		        image_url = image_url.toLowerCase();
	     return image_url;
	     }
	
	/**
	 * Follows the same identity and signature steps as buildSingerImageUrl, without screen size,
	 * against krcHost or the default lyric host.
	 */
	public static String buildLyricUrl(String name, String singer,
			String title, int version,boolean id3true) {
		final String fileName;
		String userid;
		HexDigester digester = new HexDigester();
		userid = AppNetwork.loadUserInfo(0);
		
		userid = userid.substring(4, userid.indexOf("&D="));
		fileName = UrlEncoder.encodeWithCharset(name, "UTF-8");
		if(singer!=null)		singer=UrlEncoder.encodeWithCharset(singer, "UTF-8");
		if(title!=null)		title=UrlEncoder.encodeWithCharset(title, "UTF-8");
		
		String md5 = digester.digestHex("SIGN_KEY_PLACEHOLDER22"
				+ userid+(String) null + 23000
						+ 18+(userId!=null?userId:""));
		 String lyricUrl = "http://"+
	     (AppNetwork.krcHost!=null?krcHost:"krc2.musicservice.example") +
	     "/newmkg/songkrc.aspx?";//歌词地址
		 lyricUrl+="netver=22"
		          + "&model=" + AppNetwork.phoneModel  + "&filename=" + fileName
		          + "&id3singer=" + singer + "&id3song=" + title
		          + "&userid=" + userid + "&oemid="+(String) null+"&ver=" + 23000
		          + "&os=" + 18 +
		        (userId!=null?"&IdUser="+userId:"")+
		         "&md5=" + md5+
		        (id3true?"&id3true="+"x".charAt(0):"");
		 
		        lyricUrl = lyricUrl.toLowerCase();
	     return lyricUrl;
	     }
	
	
	
	
    public static void checkUpdate(int infoMode,boolean isForce) {
    	if(isForce==false){
        int lastDate[] = AppInfo.getLastCheckDate();
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        int   year   = calendar.get(Calendar.YEAR);  
        int   month   = calendar.get(Calendar.MONTH);  
        int  day   = calendar.get(Calendar.DATE); 
        // Unless forced, the method returns when none of year, month (zero-based, as Calendar
        // gives it) or day exceeds the matching entry of the stored array. Each field is compared
        // on its own.
        if(!(year>lastDate[0] || month >lastDate[1] ||day >lastDate[2])) return;
    	}
        // 如果任务存在，停止Socket
        if (AppNetwork.updateConnection != null) {
        	// An earlier connector is closed and kept in the field; only the first call creates
        	// one.
        	AppNetwork.updateConnection.close();
        } else {
        	AppNetwork.updateConnection = new HttpConnector();
        }
        
        // 启动升级检测线程
        new Thread(new UpdateCheckTask(23000,isForce)).start();
    }

    /**
     * 启动公告检测任务
     * @param infoMode 模式
     */
    public static void startNoticeTask(int infoMode) {
        // 如果任务存在，停止Socket
        if (AppNetwork.noticeConnection != null) {
        	AppNetwork.noticeConnection.close();
        } else {
        	AppNetwork.noticeConnection = new HttpConnector();
        }
        
        // 启动公告检测线程
        new Thread(new ServerCheckTask(23000)).start();
    }
    
 
	/**
	 * Uses the same signature as the singer URL, but the host is fixed and there are no file or
	 * ID3 fields.
	 */
	public static String buildSubjectUrl(int version, int width, int height) {
		String userid;
		HexDigester digester = new HexDigester();
		userid = AppNetwork.loadUserInfo(0);
		userid = userid.substring(4, userid.indexOf("&D="));
		String md5 = digester.digestHex("SIGN_KEY_PLACEHOLDER22"
				+ userid+(String) null + 23000
						+ 18+(userId!=null?userId:""));
		String image_url = "http://g.musicservice.example" + "/newmkg/ImgSubject.aspx?";// 专题图片地址
		image_url += "netver=22"
				+ "&model=" + AppNetwork.phoneModel
				+ "&screenx=" + width
				+ "&screeny=" + height
				+ "&userid=" + userid + "&oemid="
				+ (String) null
				+ "&ver=" + 23000
				+ "&os=" + 18 +
				(userId != null ? "&IdUser=" + userId : "") + "&md5=" + md5;
		image_url = image_url.toLowerCase();
		return image_url;
	}

	/**
     * 启动广告检测任务
     * @param infoMode 模式
     */
    public static void startAdTask(int infoMode) {
        // 如果任务存在，停止Socket
        if (AppNetwork.adConnection != null) {
        	AppNetwork.adConnection.close();
        } else {
        	AppNetwork.adConnection = new HttpConnector();
        }
        
        // 启动广告检测线程
        final String nid = AppInfo.getLastNoticeId();
        // The task receives the client version and the last notice id stored in AppInfo.
        new Thread(new NotifyTask(23000,nid)).start();
    }
    
    
    /**
     * 显示浏览器界面
     * @param url
     * @param midlet
     */
    public static void openBrowser(String url, MIDlet midlet) throws ConnectionNotFoundException {
		// The URL is lowercased. The player is then paused, and the lyrics, photo, wallpaper, logo
		// and offscreen buffer are dropped, with System.gc requested, before the browser is built
		// or resumed.
		url = url.toLowerCase();
		boolean listScreen;
		// A NullPointerException from any of these steps is printed, and the browser still opens.
		try {
			MainCanvas canvas = KuGouPlayer.controller;
			KuGouPlayer.paused = true;
			canvas.suspended = true;
			Config.lyrics.setActive(false);
			Config.photoLoader.clearPhoto(false);
			Resources.wallpaper = null;
			Resources.backgroundLogo = null;
			canvas.offscreen = null;
			canvas.offscreenGraphics = null;
			System.gc();
			// The photo flag is set when photoMode is 0.
			listScreen = Config.photoMode == 0;
			canvas.photoShown = listScreen;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// One BrowserCanvas is built with the displayable that is current at the first call; later
		// calls reuse it.
		if (browser == null) {
			browser = new BrowserCanvas(midlet, KuGouPlayer.display.getCurrent(),
					KuGouPlayer.display);
		} else {
			browser.resume();
		}
		// The URL is loaded before the canvas is shown.
		browser.pageView.openUrl(url);
		KuGouPlayer.display.setCurrent(browser);
	}
   
    /**
     * 过滤字符，只保留数字
     */
    private static String digitsOnly(String text) {
        // Keeps ASCII 0 to 9 in their original order and drops everything else.
        final StringBuffer result = new StringBuffer();
        char ch;

        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch >= '0' && ch <= '9')
                result.append(ch);
        }
        return result.toString();
    }

    /**
     * 编码成特殊的字符形式
     * @param src
     * @param charSetSize
     * @return
     */
    private static String encodeBase31(final String src,
                                       final int charSetSize) {
        // Emits the least significant base-31 digit first, using the custom alphabet. Example:
        // "100" gives 100%31=7, which is 'x', then 100/31=3, which is 'a', so the result is "xa".
        // The result is null for null input or for a value of 0 or below.
        if (src == null)
            return null;

        final char[] base31 = "089akmgxjrshynopqf57i1d23tvwbcz".toCharArray();
        String result = "";
        long sourceSerial = Long.parseLong(src);
        if (sourceSerial <= 0L)
            return null;

        // Stops once the value is 30 or less, which fits in a single digit.
        while (sourceSerial > 30L) {
            final int modIndex = (int)(sourceSerial % 31L);
            result = result + base31[modIndex];
            sourceSerial = sourceSerial / 31L;
        }

        result = result + base31[(int)sourceSerial];
        return result;
    }

    /**
     * 解码
     * @param src
     * @param charSetSize
     * @return
     */
    public static String decodeBase31(final String src, final int charSetSize) {
        // Reads the first character as the lowest digit, the inverse of encodeBase31: "xa" gives 7
        // + 3*31 = 100, returned as "100". Any character outside the alphabet gives null.
        if (src == null)
            return null;

        long result = 0L;
        long exp = 1L;

        for (int i = 0; i < src.length(); i++) {
            final int indexOf = "089akmgxjrshynopqf57i1d23tvwbcz".indexOf(src
                    .charAt(i));
            if (indexOf == -1)
                return null;
            result = result + indexOf * exp;
            exp *= 31L;
        }

        final String decoded = "" + result;
        return decoded;
    }
    
    /**
     * 生成默认信息CODE
     */
    private static long generateUserId(long userId) {
        // The last eight digits of the seed are shifted up eight decimal places and a random value
        // from 0 to 99999999 is added; >>>1 keeps that value non-negative. Example: 1234567890123
        // gives 6789012300000000 plus the random part, at most 16 digits, which fits a long.
        final long timeofSeed = userId;
        final Random rand = new Random(timeofSeed);
        userId = timeofSeed % 100000000L * 100000000L
        + (rand.nextInt() >>> 1) % 100000000;
        
        return userId;
    }
    
    /**
     * 设置渠道此方法一般在启动的时候被调用
     * @param channel 渠道
     */
    public static void setChannel(String channel){
        // The channel is sent as P and included in buildSign.
        AppNetwork.channel = channel;
    }
    
    /**
     * 设置机型
     * @param phoneModelStr
     */
    public static void setPhoneModel(String phoneModelStr) {
        // Example: " Nokia6300/05.00" becomes "nokia6300" before URL encoding.
        if (phoneModelStr == null) {
        	AppNetwork.phoneModel = "";
            return;
        }
        AppNetwork.phoneModel = phoneModelStr.trim().toLowerCase();
        int indexOf = AppNetwork.phoneModel.indexOf('/');
        if (indexOf != -1)
        	AppNetwork.phoneModel = AppNetwork.phoneModel.substring(0, indexOf);
        AppNetwork.phoneModel = UrlEncoder.encodeWithCharset(AppNetwork.phoneModel, "UTF-8");
    }
    
    public static void setUserId(String id){
        // Once a non-null id is stored, later calls are ignored.
        if(AppNetwork.userId==null)
            userId=id;
    }
    
    /**
     * Passing null restores the default image host.
     */
    public static void setImgHost(String id){
        imgHost=id;
    }
    public static void setKrcHost(String id){
        krcHost=id;
     }
    /**
     * 此方法用于组织IMEI码
     */

    private static String getDeviceId() {
        // Requires phoneModel to be set, since it is lowercased here. The sonyericsson and nokia
        // checks use a prefix, while moto and siemens must match exactly. Nokia tries three
        // properties in turn until one is non-empty, and the result is null when nothing matches.
        String models = null;
        models = AppNetwork.phoneModel;
        String deviceId = null;
        models = models.toLowerCase();
        // sony Erricsson type phone
        if (models.startsWith("sonyericsson")) {
        	deviceId = System.getProperty("com.sonyericsson.imei");
            if (deviceId == null) {
            	deviceId = System
                        .getProperty("com.sonyericsson.IMEI");
            }
        }// 魔托罗拉手机型号
        else if (models.equals("moto")) {
        	deviceId = System.getProperty("phone.IMEI");
        }// 诺基亚型手机
        else if (models.startsWith("nokia")) {
        	deviceId = System.getProperty("phone.imei");
            if (deviceId == null || "".equals(deviceId)) {
            	deviceId = System.getProperty("com.nokia.IMEI");
            }
            if (deviceId == null || "".equals(deviceId)) {
            	deviceId = System.getProperty("com.nokia.mid.imei");
            }
        }// 西门子型手机
        else if (models.equals("siemens")) {
        	deviceId = System.getProperty("com.siemens.IMEI");
        }
        // 其他类型的手机
        else {
        	deviceId = System.getProperty("phone.imei");
        }
        return deviceId;
    }
    
    /**
     * Every message printed through printLog gets this prefix.
     */
    private static void log(final String log) {
        System.out.println("KGService@" + log);
    }
    
    /**
     * 检测版本更新
     * 
     * @param version
     *            当前版本
     * @return 最新版本号
     */
    public static int checkUpdateVersion(int version,int oemid) {

        // Builds the update query from the current version, Config.imei and fixed values, then
        // fetches it with Config.apnIndex.
        final String url = "http://m.musicservice.example/EntCenter/KgPlayer/Update.aspx?version="
                + version + "&imei="
                + Config.imei + "&os=" + 18
                + "&ver=" + 23000 + "&rptc="
                + 143;

        final HttpConnector connector = new HttpConnector();

        Payload msg = null;
        
        try {
            connector.fetch(url, Config.apnIndex);
            // On success the body is parsed into a Payload. The input version is returned
            // unchanged when parsing yields nothing, the status is non-zero, or the update list is
            // null or empty.
            if (connector.success) {
                final InputStream inputStream = new ByteArrayInputStream(
                		connector.data);
                
                msg = ListParser.parse(inputStream);
                
                inputStream.close();
                if (msg == null) {
                    return version;
                }
                if (msg.status != 0) {
                	return version;
                }
                if (msg.updateList == null || msg.updateList.size() <= 0) {
                	if (msg != null) {
                		msg.reset();
                		msg = null;
                	}
                	return version;
                }

                connector.close();
                
                log("new:" + msg.md5);
                log("ID:" + msg.currentId);


                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a status-0 payload whose version differs from the input, each listed item's cached
        // .xml file in the data folder is deleted, walking from the end of the list. Names
        // containing '/', '\\' or '%' are skipped.
        if (msg != null) {
            switch (msg.status) {
            case 0:
                
                // 版本变化时删除旧的xml文件
                if (version != msg.version) {
                    for (int j = msg.updateList.size() - 1; j >= 0; j--) {
                        String fileName = ((PlaylistItem) msg.updateList.elementAt(j)).name;
                        if (!isPlainFileName(fileName)) {
                            continue;
                        }
                        FileControl.deleteFile(
                                Config.rootPath+Config.dataFolder+
                                fileName
                                        + ".xml");

                    }
                }

                break;
            
            }
            // The version is read before reset clears the payload.
            int newVersion = msg.version;
            // The server's version is returned after the payload is cleared.
            msg.reset();
            return newVersion;
        }
        // Reached when no payload was parsed, including when the fetch threw before parsing.
        return version;
    }

    /**
     * 文件名不含目录分隔符或转义字符
     */
    private static boolean isPlainFileName(String name) {
        // Null counts as plain. For example, "a/b" gives false and "list1" gives true.
        if (name == null) {
            return true;
        }
        return name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && name.indexOf('%') == -1;
    }

    static String getOemId() {
        return null;
    }
    
    static String getUserId() {
        return userId;
    }
    
    static String getPhoneModel() {
        return phoneModel;
    }

    static void printLog(String s) {
        log(s);
    }
}
