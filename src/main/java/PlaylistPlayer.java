/*
 * Keeps a music library on a Java ME device and plays it through one MMAPI Player. It scans
 * folders for audio files and m3u lists, and it files each track into a track list or a ringtone
 * list by its length. It also keeps named playlists and an audition list of at most 10 entries.
 * currentQueue refers to one of these vectors itself, and selectedTrackIndex, currentTrack,
 * nextIndex and the shuffle order are all positions in it, so any change to the queue must be
 * followed by finding the playing index again and calling shuffleQueue. The library is a
 * tag-length-value file written by saveLibrary and read by loadLibrary; its list records wait in
 * pendingPlaylistPaths until updatePlaylist parses them, so loadLibrary must run before
 * loadPlaylists. Every load and save returns early when fileIo is null, and playback runs
 * playSong, then playIndex, then Manager.createPlayer, with http tracks first downloaded into a
 * local buffer file.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 一个多媒体播放控制类，负责管理播放列表、创建播放器来播放歌曲、管理媒体等；
 * 负责维护本地存储的曲目、铃声及试听列表。
 */
public final class PlaylistPlayer {	
	/**
	 * Never assigned in this class; playIndex attaches it to each new player, but only on the
	 * non-buffered path, where the player is realized.
	 */
	PlayerListener playerListener;	
	
	/**
	 * Holds the paths of m3u files found by scanDir and the list records read by loadLibrary.
	 * updatePlaylist parses each of them and then empties this vector.
	 */
	private Vector pendingPlaylistPaths = new Vector();
	
	/**
	 * These roots are where updateTrackList starts scanning, and they are also the prefixes an m3u
	 * entry must start with before loadM3u accepts it.
	 */
	private String[] rootPaths;
	
	/**
	 * Suffixes compared against the lower-cased entry name in scanDir; the first one that matches
	 * marks the file as a song.
	 */
	private String[] songExtensions;	
	
	/**
	 * playSong sets this true once the player has started; releasePlayer and a failed playSong set
	 * it false. togglePlay picks pause or resume from it.
	 */
	public boolean playing;
	/**
	 * The entry at selectedTrackIndex in currentQueue, or null when that index is out of range;
	 * updateCurrentTrack derives it and endPlayMode nulls it.
	 */
	Id3Tag currentTrack;
	/**
	 * Holds tracks whose TextUtil.toSeconds(length) is zero or at least 60. The artist and folder
	 * maps group these same Id3Tag objects.
	 */
	Vector trackList = new Vector();
	/**
	 * Holds the vector being played, which is trackList, an artist or folder vector, a playlist
	 * vector, ringtones or auditionList itself. Because it is the same vector and not a copy,
	 * removing from it also removes from that source.
	 */
	Vector currentQueue;
	
	/**
	 * selectedTrackIndex：播放音频的index
	 */
	int selectedTrackIndex;
	
    /**
     * A permutation of 0..currentQueue.size()-1 built by shuffleQueue. Modes 3 and 5 step through
     * it with nextShuffled, and mode 4 walks it with shuffleCursor.
     */
    private int[] shuffleOrder;

	private Random random;
	/**
	 * The slot of shuffleOrder that mode 4 plays next. It is 0 after each shuffleQueue and is only
	 * ever advanced while it is below shuffleOrder.length.
	 */
	private int shuffleCursor;
	/**
	 * Maps an artist name, or Config.unknownArtist, to a Vector of tracks; buildArtistMap builds
	 * it on demand.
	 */
	Hashtable artistMap;
	/**
	 * Maps a list name to a Vector of Id3Tag. The key is the m3u path, or
	 * TextUtil.convertPath(path, false) of it when Config.isConnected is false.
	 */
	Hashtable playlists;
	/**
	 * <br>从文件夹到文件的mapping
	 */
	private Hashtable folderMap;
	/**
	 * Holds tracks whose TextUtil.toSeconds(length) is nonzero and under 60. saveLibrary writes
	 * them into the same file as trackList.
	 */
	Vector ringtones;
	/**
	 * Created only when Config.isSearching is set. The file work itself is done by static
	 * FileControl methods, and this field only acts as the on/off switch for persistence.
	 */
	FileControl fileIo;
	/**
	 * The single player; it is null when nothing is loaded, and most uses check it against null
	 * and Player.CLOSED first.
	 */
	Player player;

	/**
	 * Duration that playIndex caches after prefetch; getDuration returns it while the player is
	 * open.
	 */
	long duration;
	/**
	 * Set whenever trackList changes so that buildArtistMap rebuilds instead of returning the
	 * cached map; folderUpdated plays the same role for buildFolderMap.
	 */
	boolean artistsUpdated;
	private boolean folderUpdated;
	
	/**
	 * Charset used for every string in the library and audition files. In UTF-8 each two-character
	 * CJK tag takes exactly the 6 bytes that the loaders read as one label.
	 */
	private String charsetName = "UTF-8";
	
	/**
	 * Queue index of the track to play next. advanceQueue and playPrevious move it,
	 * resetQueueIndex copies selectedTrackIndex into it, and no method here plays it directly.
	 */
	int nextIndex;
	/**
	 * Downloads remote tracks into the buffer file. It is cleared before each new download and
	 * whenever a buffered player is released.
	 */
	private DownloadList bufferManager = new DownloadList(2, 2, null);
	/**
	 * playIndex replaces this with Config.rootPath + Config.downloadFolder + "buffer." + extension
	 * before releasePlayer ever reads it.
	 */
	private String bufferPath = "e:/buffer.mp3";
	String bufferExt = "mp3";
	/**
	 * True while the loaded track is an http stream played from the buffer file. It makes
	 * playIndex skip realize, makes playSong skip start, and makes releasePlayer keep the buffer
	 * file under a new name.
	 */
	boolean needsBuffering;
	boolean bufferAdded;
	/**
	 * The download that fills the buffer file; its downloaded and total byte counts drive
	 * getPlayTime and isBufferReady.
	 */
	DownloadEntry currentDownload;
	boolean setupPending;
	/**
	 * Holds at most 10 entries, a limit kept by addAudition and loadAudition; writeAudition saves
	 * it to its own file.
	 */
	Vector auditionList;
	/**
	 * pause sets this; stopPlayer and a buffered playSong clear it.
	 */
	boolean paused;
	
	/**
	 * Reads the roots and audio extensions from TextUtil, seeds the shuffle Random from the clock,
	 * and resets playback state and counters through endPlayMode.
	 */
	public PlaylistPlayer()
	{
		this.rootPaths=TextUtil.getRootPaths();
		this.songExtensions=TextUtil.getExtensions("audio");
		random = new Random( System.currentTimeMillis() );
		
		if (Config.isSearching) {
			// Without fileIo every load and save in this class returns at once, so the library
			// then exists only in memory.
			fileIo = new FileControl();
		}
		
		endPlayMode();
	}
	
	/**
	 * 在TextUtil.init()之后重新读取根目录、音频扩展名，并创建文件接口
	 */
	public final void init()
	{
		this.rootPaths=TextUtil.getRootPaths();
		this.songExtensions=TextUtil.getExtensions("audio");
		
		// Calling init again creates a new FileControl when Config.isSearching is set; otherwise
		// the existing fileIo, or null, stays as it is.
		if (Config.isSearching) {
			fileIo = new FileControl();
		}
	}
	

	/**
	 * 重置基本状态
	 */
	private void endPlayMode() {
		// A value of -1 for the source mode and the last track means no source and nothing
		// selected. The counters restart at 0 so that a following scan or load can count up from
		// there.
		Config.sourceMode = -1;
		Config.lastTrack = -1;
		selectedTrackIndex = -1;
		currentTrack = null;
		currentQueue = null;
		playing = false;
		
		Config.trackCount = 0;
		Config.tracksBeforeScan = 0;
		Config.ringtoneCount = 0;
		Config.ringtonesBeforeScan = 0;
		Config.playlistCount = 0;
	}

	
	/**
	 * 遍历文件，new曲目信息放进trackList
	 */

	public final void updateTrackList() 
	{
		// Lyrics and photo work stop and the player is released first, because clearAll below
		// empties the vector the queue may be playing from.
		stopAll();
		releasePlayer();
		
		int tlOldSize;
		Vector tlOld;	
		
		tlOldSize = trackList==null?0:trackList.size();
		// A shallow snapshot is taken because clearAll empties trackList in place with
		// removeAllElements. Without it, the old names and lengths would be gone before the copy
		// step below.
		tlOld = new Vector(tlOldSize);
		
		for (int n = 0; n < tlOldSize; n++)
		{
			tlOld.addElement(trackList.elementAt(n));
		}
		
		// 清空所有同步列表
		clearAll();
		
		// Counts the folders scanDir enters, starting from zero for this scan.
		Config.scannedCount = 0;
		
		
		// 递归扫描各根目录
		for (int rootIndex = 0; rootIndex < rootPaths.length; rootIndex++)
		{
			// scanDir returns false on cancel or when addSong refuses more tracks, and then the
			// remaining roots are skipped.
			if (!scanDir(rootPaths[rootIndex], 0))
			{
				break;
			}
		}
		
		// When the scan was cancelled (Config.scanCancelled), the queued m3u files are not parsed, and
		// the playlist map starts out empty.
		if (! Config.scanCancelled)
		{
			updatePlaylist();
		}
		else
		{
			playlists = new Hashtable(5);
		}
		
		// 复制播放信息
		if (trackList != null)
		{
			// Notes and length are copied onto the rescanned tracks from the tracks that
			// were equal to them before. A duration of zero is filled in from the old track, so
			// the files need not be reopened.
			int tlSize = trackList.size();
			// Every new track is compared with every old one, so n new and m old tracks cost n×m
			// equals calls; 500 of each makes 250,000.
			for (int tlIndex = 0; tlIndex < tlSize; tlIndex++)
			{
				tlOldSize = tlOld.size();
				for (int tlOldIndex = 0; tlOldIndex < tlOldSize; tlOldIndex++)
				{
					Id3Tag track = (Id3Tag) trackList.elementAt(tlIndex);
					Id3Tag trackOld = (Id3Tag) tlOld.elementAt(tlOldIndex);
					if (track.equals(trackOld))
					{
						track.songName = trackOld.songName;
						track.singerName = trackOld.singerName;
						// 无时长记录时沿用旧值
						if (track.length == 0)
						{
							track.length = trackOld.length;
						}
					}
				}
			}
		}
		
		// Emptying the snapshot drops its references to the old Id3Tag objects before System.gc
		// runs.
		tlOld.removeAllElements();
		
		// 释放内存
		System.gc();
		
		// 目录创建成功才保存
		if (ensureDirectories())
		{
			// Only the library file is written here, and the playlist files are left as they are;
			// the single-folder variant calls saveAll instead.
			saveLibrary();
		}
		// 重设随机播放
		shuffleQueue();
	}
	
	/**
	 * 遍历指定文件夹，new曲目信息放进trackList
	 * @param folderName
	 * @param mode 为0时先清空并重建曲目库
	 */
	public final void updateTrackList(String folderName, int mode) 
	{
		stopAll();	
		releasePlayer();
		
		// Any mode other than 0 keeps the current library and only adds tracks from folderName.
		// addSong skips tracks already in trackList, so rescanning a folder does not add them
		// twice.
		Vector existingTracks = null;
		
		if (mode == 0)
		{
			int existingCount = trackList.size();
			existingTracks = new Vector(existingCount);
			// 备份现有列表以复制信息到新列表
			for (int index = 0; index < existingCount; index++)
			{
				existingTracks.addElement(trackList.elementAt(index));
			}
			// 清空所有同步列表
			clearAll();
		}
		Config.scannedCount = 0;
		// The return value is ignored because there is only one folder to scan; a cancel or a full
		// library just ends this scan early.
		scanDir(folderName, 0);
		// Unlike the all-roots variant, m3u files found in folderName are parsed even when the
		// scan was cancelled.
		updatePlaylist();
		
		// 将旧列表中的信息赋值到新列表
		if (mode == 0 && trackList != null)
		{
			// Unlike the all-roots variant, length is not carried over here; only songName and
			// singerName are.
			int tlSize = trackList.size();
			for (int tlIndex = 0; tlIndex < tlSize; tlIndex++) 
			{
				int tlOldSize = existingTracks.size();
				for (int tlOldIndex = 0; tlOldIndex < tlOldSize; tlOldIndex++) 
				{
					Id3Tag track = (Id3Tag) trackList.elementAt(tlIndex);
					Id3Tag trackOld = (Id3Tag) existingTracks.elementAt(tlOldIndex);
					if (track.equals(trackOld)) 
					{						
						track.songName = trackOld.songName;
						track.singerName = trackOld.singerName;
					}
				}
			}
			existingTracks.removeAllElements();
		}
		// 释放内存
		System.gc();
		// Writes the library file and every playlist file.
		saveAll();
		// 重设随机播放
		shuffleQueue();
	}


	/**
	 * 	保存所有曲目
	 */
	public final void saveAll() 
	{
		saveLibrary();
		savePlaylists();
	}
	
	/**
	 * 保存，传null保存所有播放列表，否则保存named播放列表
	 * @param playlistName
	 */
	public final void savePlaylist(String playlistName)
	{
		// Passing null writes the library and all playlist files. Passing a name writes only that
		// list's m3u file and leaves the library file unchanged.
		if (playlistName == null) 
		{
			saveAll();
		} 
		else 
		{
			writePlaylistFile(playlistName);
		}
	}
	

	/**
	 * 添加曲目到列表
	 * @param track Id3Tag
	 * @param playlistName String 
	 * @return boolean
	 */
	public final boolean addToPlaylist(Id3Tag track, String playlistName)
	{
		//若列表不存在
		if (!playlists.containsKey(playlistName)) 
		{
			// The call fails for an unknown list, for a track held only in ringtones, and for a
			// track already in the list, so this method never puts one track into a list twice.
			return false;
		}
		// 若曲目没有记录
		if (!trackList.contains(track)) 
		{
			return false;
		}
		//若列表已存在曲目
		if (((Vector) playlists.get(playlistName)).contains(track))
		{
			return false;
		}
		
		((Vector) playlists.get(playlistName)).addElement(track);
		// Only the in-memory list changes; the m3u file is written later by savePlaylist or
		// savePlaylists.
		return true;
	}
	
	/**
	 * 创建列表
	 * @param playlistName 列表名称
	 */
	public final boolean createPlaylist(String playlistName)
	{
		// playlists may still be null if this is called before any scan or load, so it is created
		// here.
		if (playlists == null)
		{
			playlists = new Hashtable(5);
		}

		// A duplicate name returns false and touches neither the existing list nor
		// Config.playlistCount.
		if (playlists.containsKey(playlistName))
		{
			System.out.println("列表已存在!");
			return false;
		}
		else
		{
			playlists.put(playlistName, new Vector());
		}
		
		
		System.out.println("列表" +playlistName+"被创建");
		// This counter rises for every list created, including each m3u that loadM3u parses, and
		// deleteFile lowers it.
		Config.playlistCount++;
		
		return true;
	}

	/**
	 * 获得播放列表的曲目
	 * @param playlistName
	 * @return 播放列表所有声音集合
	 */
	public final Vector getPlaylist(String playlistName) {
		if (playlists == null) 
		{
			return new Vector(0);
		}
		// An unknown name gets null from the Hashtable rather than an empty vector; only a missing
		// map gives an empty one.
		return (Vector) playlists.get(playlistName);
	}
	
	/**
	 * 获得folder播放列表的曲目
	 * @param folderName
	 * @return folder Map音频集合
	 */
	public final Vector getFolderSongs(String folderName)
	{
		if (folderMap == null)
		{
			return new Vector(0);
		}
		// As in getPlaylist, an unknown folder gives null. The map is not built here, so the
		// result is whatever buildFolderMap produced last.
		return (Vector) folderMap.get(folderName);
	}
	
	/**
	 * 创建所有目录
	 */
	public final boolean ensureDirectories() 
	{
		// The folders are created in order and the method stops at the first failure, so a false
		// result can leave the earlier folders already made.
		if (fileIo == null) 
		{
			return false;
		}
		
		if (! FileControl.createDirectory(Config.rootPath + "Melodia/"))
		{
			return false;
		}
	
		if (! FileControl.createDirectory(Config.rootPath + "Melodia/data/"))
		{
			return false;
		}
		
		if (! FileControl.createDirectory(Config.storeDir + "KuGou/lyrics/"))
		{
			return false;
		}
		
		if (! FileControl.createDirectory(Config.storeDir + "KuGou/singerres/"))
		{
			return false;
		}
		
		if  (! FileControl.createDirectory(Config.rootPath + "Melodia/melodiaplaylist/"))
		{
			return false;
		}
		if  (! FileControl.createDirectory(Config.rootPath + Config.imageFolder))
		{
			return false;
		}
		
		return true;
	}
	/**
	 * 选择播放源<br>
	 * 0全部,1歌手,2列表,3文件夹,4铃声,5试听
	 * @param playlistName 播放源名称
	 * @param mode 播放源类型
	 * @return 指定播放源不存在而回退到全部曲目时返回false
	 */
	public final boolean selectSource(String playlistName, int mode) 
	{
		// result turns false only in the fallbacks. These switch to trackList under the name
		// "allmusic*" with mode 0, so Config records the source actually used.
		boolean result = true;
		switch (mode) 
		{
			case 0:
				// Selecting the source that is already current returns true at once and leaves
				// Config, the scroll state and the shuffle order untouched.
				if (currentQueue != trackList) 
				{
					currentQueue = trackList;
				}
				else
					return true;
				break;
			case 1:
				if (artistMap == null) 
				{
					// The map is built only when it does not exist yet; later calls reuse it even
					// if artistsUpdated is set.
					artistMap = buildArtistMap();
				}
				if (artistMap != null && artistMap.containsKey(playlistName)) 
				{
					Vector songs = (Vector) artistMap.get(playlistName);
					if (songs != null) 
					{
						// Vector.equals compares elements, so a different vector holding the same
						// tracks in the same order counts as already selected.
						if (!songs.equals(currentQueue)) 
						{
							currentQueue = songs;
						}
						else
							return true;
						break;
					}
				} 
				else 
				{
					currentQueue = trackList;
					playlistName = "allmusic*";
					mode = 0;
					result = false;
				}
				break;
			case 2:
				if (playlists != null && playlists.containsKey(playlistName)) 
				{
					Vector songs = (Vector) playlists.get(playlistName);
					if (!songs.equals(currentQueue)) 
					{
						currentQueue = songs;
					} else
						return true;
				} 
				else 
				{
					currentQueue = trackList;
					playlistName = "allmusic*";
					mode = 0;
					result = false;
				}
				break;
			case 3:
				if (folderMap == null) 
				{
					// Built on first use in the same way as the artist map. An empty library gives
					// an empty map, and so the fallback to trackList.
					folderMap = buildFolderMap();
				}
				if (folderMap != null && folderMap.containsKey(playlistName)) 
				{
					Vector songs = (Vector) folderMap.get(playlistName);
					if (!songs.equals(folderMap)) 
					{
						currentQueue = songs;
					} else
						return true;
				} else 
				{
					currentQueue = trackList;
					playlistName = "allmusic*";
					mode = 0;
					result = false;
				}
				break;
			case 4:
				// Ringtones and auditions are compared by reference, and these cases have no
				// fallback, so result stays true.
				if (currentQueue != ringtones) 
				{
					currentQueue = ringtones;
				} else
					return true;
				break;
			case 5:
				if (currentQueue != auditionList) 
				{
					currentQueue = auditionList;
				} else
					return true;
				break;
		}
		
		// Config keeps the source actually in effect; after a fallback this is mode 0 and
		// "allmusic*", not the values that were requested.
		Config.sourceMode = mode;
		Config.sourceName = playlistName;
		
		MainCanvas mc = KuGouPlayer.controller;
		// The main canvas's scroll and title offsets restart from zero so the new source's title
		// starts from its beginning.
		mc.scrollWait=0;
		mc.titleOffsetX = 0;
		mc.titleOffsetY=0;
		mc.lineWait = 0;
		mc.scrollForward=false;
		
		// Every change of queue needs a new permutation, because shuffleOrder holds indices into
		// the old queue.
		shuffleQueue();
		return result;
	}

	/**	
	 * 从曲目库移除曲目，并从各列表中移除
	 * @param track 要移除的曲目
	 * @return 曲目是否在曲目库中
	 */
	public final boolean removeSong(Id3Tag track) 
	{
		// Only tracks in trackList are handled here; ringtones go through removeRingtone and
		// auditions through removeAudition.
		if (!trackList.contains(track)) 
		{
			return false;
		}		
		boolean isCurrent = false;
		
		// A closed player is treated as "nothing to release". If the track being
		// removed is the one loaded, the player is released before the track leaves the lists.
		if (player != null && player.getState() != Player.CLOSED
				&& currentTrack != null && currentTrack.equals(track)) 
		{
			Config.lyrics.setActive(false);
			Config.photoLoader.clearPhoto(true);
			releasePlayer();
			isCurrent = true;
		}
		
		trackList.removeElement(track);
		// The library file is rewritten at once. The m3u files are rewritten one by one by
		// removeFromPlaylist below.
		saveLibrary();
		
		// When the queue is trackList itself, the track is already gone. Any other queue, such as
		// an artist or folder group, is a separate vector that also holds it.
		if (currentQueue != null && currentQueue != trackList) {
			currentQueue.removeElement(track);
		}
		
		// 更新曲目计数
		Config.trackCount = Math.max(0, Config.trackCount - 1);
		
		// remove from any lists
		for (Enumeration enumeration = playlists.keys(); enumeration
				.hasMoreElements();) 
		{
			// removeFromPlaylist returns early for lists that do not hold the track, so only those
			// that held it get their m3u file rewritten.
			String list = (String) enumeration.nextElement();
			removeFromPlaylist(track, list);
		}
		
		// 重新定位当前曲目的索引
		if (!isCurrent && currentTrack != null) 
		{
			// Tracks removed earlier in the queue shift the playing index, so it is looked up
			// again. A track that is not found gives -1, and updateCurrentTrack then sets currentTrack
			// to null.
			Config.lastTrack = selectedTrackIndex = currentQueue.indexOf(currentTrack);
			updateCurrentTrack();
		}

		// 重设随机播放
		shuffleQueue();
		
		// 标记歌手及文件夹索引需重建
		artistsUpdated = true;
		folderUpdated = true; 		
		
		return true;
	}
	
	
	/**
	 * 删除文件：播放列表文件同时从列表中移除，歌曲文件同时从曲目库中移除
	 * @param path 播放列表的键或歌曲路径
	 */
	public final void deleteFile(String path)
	{
		// A key in playlists names an m3u list. When not connected, the key is turned back into
		// the file path with convertPath(path, true), the reverse of the false conversion in
		// loadM3u.
		if (playlists != null && playlists.containsKey(path))
		{
			FileControl.deleteFile(Config.isConnected ? path : TextUtil.convertPath(path, true));
			playlists.remove(path);
			Config.playlistCount--;
		}
		else
		{
			// Any other path is treated as a song. It leaves the library only if an Id3Tag built
			// from the path equals the stored one, and the file is deleted either way.
			removeSong(new Id3Tag(path));
			FileControl.deleteFile(path);
		}
	}
	
	/**
	 * 将曲目从ringtones移除
	 * 
	 * @param track 要移除的铃声
	 * @return 铃声是否在ringtones中
	 */
	public final boolean removeRingtone(Id3Tag track) 
	{
		// Mirrors removeSong for ringtones. No playlist is touched, because addToPlaylist only
		// accepts tracks that are in trackList.
		if (!ringtones.contains(track)) 
		{
			return false;
		}
		
		boolean isCurrent = false;
		
		if (player != null && player.getState() != Player.CLOSED
				&& currentTrack != null && currentTrack.equals(track)) 
		{
			Config.lyrics.setActive(false);
			Config.photoLoader.clearPhoto(true);
			releasePlayer();
			isCurrent = true;
		}
		
		ringtones.removeElement(track);
		saveLibrary();

		if (currentQueue != null && currentQueue != ringtones) 
		{
			currentQueue.removeElement(track);
		}

		Config.ringtoneCount = Math.max(0, Config.ringtoneCount - 1);
		
		if (!isCurrent && currentTrack != null) 
		{
			Config.lastTrack = selectedTrackIndex = currentQueue.indexOf(currentTrack);
			updateCurrentTrack();
		}

		shuffleQueue();
		return true;
	}
	/**
	 * 将曲目从auditionList移除
	 * @param track
	 * @return
	 */
	public final boolean removeAudition(Id3Tag track) 
	{
		// Unlike the other removals, this one leaves the shuffle order as it is and rewrites only
		// the audition file.
		if (!auditionList.contains(track)) 
		{
			return false;
		}
		
		boolean isCurrent = false;
		if (player != null && player.getState() != Player.CLOSED
				&& currentTrack != null && currentTrack.equals(track)) 
		{
			Config.lyrics.setActive(false);
			Config.photoLoader.clearPhoto(true);
			releasePlayer();
			isCurrent = true;
			// The download manager is cleared here even when the track was not buffered, which
			// stops any download in progress.
			bufferManager.clear();
		}
		
		auditionList.removeElement(track);
		writeAudition();

		if (currentQueue != null && currentQueue != auditionList) 
		{
			currentQueue.removeElement(track);
		}
		
		if (!isCurrent && currentTrack != null) 
		{
			Config.lastTrack = selectedTrackIndex = currentQueue.indexOf(currentTrack);
			updateCurrentTrack();
		}

		return true;
	}
	/**
	 * 清空所有同步列表
	 * Clears out all track and playlist state
	 */
	private void clearAll() 
	{
		// Vectors are emptied in place rather than replaced, so everything still referring to them
		// sees them empty. currentQueue goes first because it may be a playlist or group vector,
		// whose contents the later map clears would leave behind.
		if (currentQueue != null) 
		{
			currentQueue.removeAllElements();
		}
		
		if (trackList != null) 
		{
			trackList.removeAllElements();
		}
		
		if (playlists != null) 
		{
			playlists.clear();
		}
		
		if (artistMap != null)
		{
			artistMap.clear();
		}
		
		if (folderMap != null) 
		{
			folderMap.clear();
		}
		
		if (ringtones != null)
		{
			ringtones.removeAllElements();
		}
		
		// endPlayMode also nulls currentQueue and zeroes the counters that the rescan will fill
		// again.
		endPlayMode();
	}

	/**
	 * 移除曲目从列表
	 * Removes the listed track from a playlist
	 * @param track the Id3Tag to remove
	 * @param playlistName the list to remove it from
	 * @return always false
	 */
	public final boolean removeFromPlaylist(Id3Tag track, String playlistName) 
	{
		// An unknown list, or a track not in the list, returns before anything is released or
		// written.
		if (!playlists.containsKey(playlistName)) 
		{
			return false;
		}
		
		if (!((Vector) playlists.get(playlistName)).contains(track)) 
		{
			return false;
		}
		
		// isCurrent compares selectedTrackIndex with the track's position in currentQueue, not in
		// the named list, and only while a playlist is the source (mode 2).
		boolean isCurrent = false;
		
		// 若正在播放列表中的此曲目则释放播放器
		if (Config.sourceMode == 2 && currentQueue != null
				&& selectedTrackIndex == currentQueue.indexOf(track)) 
		{
			Config.lyrics.setActive(false);
			Config.photoLoader.clearPhoto(true);
			releasePlayer();
			isCurrent = true;
		}
		
		((Vector) playlists.get(playlistName)).removeElement(track);

		if (!isCurrent && currentTrack != null) 
		{
			Config.lastTrack = selectedTrackIndex = currentQueue.indexOf(currentTrack);
			updateCurrentTrack();
		}

		shuffleQueue();
		
		// The m3u file is rewritten after every removal, so removeSong writes one file for each
		// list that held the track.
		writePlaylistFile(playlistName);
		return false;
	}

	/**
	 * Sets the current playback mode and reshuffles
	 * when switching to a shuffle mode
	 * @param option the new playback mode
	 */
	public final void setPlayMode(int option) 
	{
		// if a shuffle mode is selected create the seed
		if (option == 3 || option == 4) 
		{
			// Reshuffling also resets shuffleCursor to 0, so switching into mode 4 starts a fresh
			// pass over the queue.
			shuffleQueue();
		}
		Config.playMode = option;
	}

	/**
	 * Derives currentTrack from selectedTrackIndex. An index of -1, or one past the end after the
	 * queue shrank, gives null.
	 */
	void updateCurrentTrack() 
	{
		if (selectedTrackIndex >= 0 && selectedTrackIndex < currentQueue.size()) 
		{
			currentTrack = (Id3Tag) currentQueue.elementAt(selectedTrackIndex);
		}
		else
		{
			currentTrack = null;
		}
	}

	/**
	 * @param index
	 *   the index to play in the queue
	 * @return 1:  播放器已创建
	 *         0:  创建播放器时出现异常
	 *        -1:  索引无效或无法打开文件
	 */
	public final int playIndex(int index) 
	{
		Config.photoDone=false;
		Config.lyricsDone=false;
		
		// releasePlayer runs before the index check, so even an invalid index leaves nothing
		// loaded and selectedTrackIndex at -1.
		releasePlayer();
		
		Config.lyrics.setActive(false);
		
		// 检查音频索引
		if (index >= 0 && index < currentQueue.size()) 
		{
			Id3Tag track = (Id3Tag) currentQueue.elementAt(index);
			String filePath = track.filePath;
			
			// Streams over http are downloaded into a local buffer file, and the player is built
			// on that file. Here bufferExt comes from the track's extension.
			if (filePath.startsWith("http://")) 
			{
				// Any earlier download is dropped so that only this track fills the buffer file.
				// With the extension mp3, the file is buffer.mp3 in the download folder.
				bufferManager.clear();			
				bufferExt = track.extension;
				
				bufferPath = Config.rootPath + Config.downloadFolder + "buffer." + bufferExt;
				FileControl.createFile(bufferPath);
				currentDownload = new DownloadEntry(filePath, bufferPath, false);

				bufferManager.addItem(currentDownload);			
				
				bufferManager.restartCurrent();
				// 重新定义filePath为本地临时文件，屏蔽自动播放
				filePath = bufferPath;
				// With needsBuffering set, the player below is created on the partly filled file
				// but is neither realized nor started here.
				setupPending = true;
				needsBuffering = true;
			}
			else
			{
				needsBuffering = false;
			}
						
			try 
			{
				if (! Config.playFromUrl)
				{
					// A missing stream means the file cannot be opened and -1 is returned.
					// releasePlayer has already run, so nothing is left loaded.
					InputStream fin = FileControl.readFile(filePath, null);
					if (fin == null) 
					{
						return -1;
					}				
					// The player is created from a stream when Config.playFromUrl is false, and from
					// a file URL when it is true. Only the stream path needs the content type, taken
					// from the track's extension.
					player = Manager.createPlayer(fin, TextUtil.getContentType(track.extension));				
				}
				else
				{
					player = Manager.createPlayer("file:///"+filePath);
				}
				
				if (player == null || player.getState() == Player.CLOSED)
				{
					return -1;
				}
				
												
				if (!needsBuffering) 
				{
					// realize and prefetch must come before the volume and duration calls, because
					// getControl and a known duration both need at least a realized player.
					player.realize();
					player.prefetch();
					player.addPlayerListener(playerListener);					
					setVolume(Config.volume);
					
					duration = player.getDuration();
					
					// A length of zero or less, such as TIME_UNKNOWN (-1) stored by an earlier
					// probe in addSong, is replaced by this duration. The library is then saved
					// and the list refreshed.
					if (track.length <= 0) 
					{
						track.length = duration;
						saveLibrary();
						KuGouPlayer.controller.refreshList();
					}					
				}
				
				// The index is recorded only once the player exists. After an exception it stays
				// at -1 from releasePlayer, and 0 is returned.
				selectedTrackIndex = index;
				Config.lastTrack = index;
				updateCurrentTrack();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return 0;
			}
			// The title, info and repaint flags are raised only on success.
			Config.titleChanged=true;
			Config.infoPending=true;

			Config.infoDelay=0;
			Config.repaintNeeded=true;
			return 1;
		}
		else
		{
			return -1;
		}
	}


	/**
	 * 停止快进
	 */
	public static void stopAll() 
	{
		// Static because it touches only the shared lyrics and photo loaders, not this instance's
		// player.
		Config.lyrics.close();
		Config.photoLoader.reset();
	}
	
	/**
	 * 播放
	 */
	public final void resume() 
	{
		try 
		{			
			// Player.start realizes and prefetches implicitly, which is how a buffered player that
			// playIndex left unrealized begins playing.
			if (player != null && player.getState() != Player.CLOSED) 
			{
				player.start();
			}
		} catch (MediaException eme) 
		{
			eme.printStackTrace();
		}
	}

	/**
	 * 暂停，停止播放
	 */
	public final void pause() 
	{
		// stopPlayer clears paused, so the flag has to be set after it.
		stopPlayer();

		paused = true;
	}
	
	/**
	 * 停止播放
	 */
	void stopPlayer() 
	{
		try 
		{
			if (player != null && player.getState() != Player.CLOSED) 
			{
				player.stop();
			}
		} catch (Exception eme) 
		{
			eme.printStackTrace();
		}
		paused = false;
	}
	
	
	
	/**
	 * 释放播放器
	 */
	public final void releasePlayer() 
	{

		try {
			if (player != null) 
			{
				// stop, deallocate and close run in that order. A closed player cannot be reused,
				// which is why the field is nulled below.
				if (player.getState() != Player.CLOSED) 
				{
					player.stop();
					player.deallocate();
					player.close();
				}
				
				// A buffered remote track is kept: the buffer file is renamed to a unique name
				// built from the current track's fileName and extension.
				if (needsBuffering) 
				{					
					// currentTrack still names the buffered track here, because selectedTrackIndex
					// is reset only afterwards. uniqueFileName picks the new name inside the
					// download folder.
					FileControl.renameFile(bufferPath,
							FileControl.uniqueFileName(
									Config.rootPath + Config.downloadFolder,
									currentTrack.fileName, currentTrack.extension),
							currentTrack.extension);
				}
				
				player = null;
				playing = false;
				// After this, every caller of releasePlayer ends with nothing selected and
				// currentTrack null.
				selectedTrackIndex = -1;
				Config.lastTrack = -1;
				updateCurrentTrack();
			}
			// The download is cleared even when there is no player, for example when createPlayer
			// failed after playIndex had started the download.
			if (needsBuffering) 
			{
				bufferManager.clear();
				needsBuffering = false;
			}
		} catch (Exception eme) 
		{
			eme.printStackTrace();
		}
	}
	
	/**
	 * 播放指定index的曲目
	 * 
	 * @param index int the index in the current queue.
	 * @return boolean True for success, false on failure.
	 */
	public final boolean playSong(int index) 
	{
		if (index >= 0 && index < currentQueue.size())
		{
			try
			{
				
				stopAll();
				// A result of 1 means a player exists. Both 0 and -1 lead to the else branch
				// below, which turns lyrics off and shows no dialog.
				int mediaStatus = playIndex(index);
				if ( mediaStatus == 1)
				{
					if (!needsBuffering) 
					{
						// Preventing playback if there is no valid reference to a media player object
						if (player == null
								|| player.getState() == Player.CLOSED)
							return false;
						
						player.start();
						playing = true;
						// Photo mode 0 loads the singer photo for this track; any other mode
						// refreshes the wallpaper instead.
						if (Config.photoMode == 0)
						{
							Config.photoFound = Config.photoLoader.loadSingerPhoto(currentTrack);
						}
						else
						{
							Resources.updateWallpaper(true);
						}
						return true;
					} 
					else 
					{
						// A buffered track is not started here, and playing is not set. togglePlay
						// starts it only after isBufferReady.
						paused = false;
						return true;
					}
				}
				else
				{
					Config.lyrics.setActive(false);
					Config.redrawBackground = true;
					return false;
				}
			}  
			catch (MediaException mediaException)
			{
				mediaException.printStackTrace();
				
				if (player != null && player.getState() != Player.CLOSED)
					player.close();				
				playing = false;
				
				// Dialog 0 is shown for media errors and dialog 16 for all other failures, such as
				// a missing file.
				Config.dialogs.showDialog(0);
				Config.redrawBackground = true;
		        return false;		        
		    }
			catch (Exception e)
			{						
				//This exception means the file was deleted or moved or we 
				//have any other file I/O problem
				if (player != null && player.getState() != Player.CLOSED)
					player.close();				
				playing = false;
				Config.dialogs.showDialog(16);
				Config.redrawBackground = true;
		        return false;
			}	
		}
		else
			return false;
	}
	

	/**
	 * 播放器是否处于播放状态
	 * @return boolean
	 */
	public final boolean isPlaying()
	{
	    // Asks the player itself rather than the playing field, so the result is false while a
	    // buffered track waits to start.
	    if (player != null)
		{
			if (player.getState() == Player.STARTED) 
			{
				return true;
			} 
		} 
		return false;
	}
	
	
	
	/**
	 * 播放时间不足6秒时，计算上一首的索引
	 */
	public final void playPrevious()
	{
		if (currentQueue == null)
			return;

		// nextIndex moves back only while TextUtil.toMillis of the media time is below 6000; later
		// in the track it is left as it is.
		if (TextUtil.toMillis(getMediaTime()) < 6000)
		{
			int nextTrackIndex = this.nextIndex;
			
			switch (Config.playMode) 
			{
				case 0:
				case 1:
					// Modes 0 and 1 stop at the first track, so from 0 the index stays 0.
					nextTrackIndex = Math.max(0, nextTrackIndex - 1);
					break;
				case 2:
					// Mode 2 wraps around: from 0 in a queue of 5 it goes to 4.
					nextTrackIndex = (nextTrackIndex - 1 < 0) ? currentQueue
							.size() - 1 : nextTrackIndex - 1;
					break;
				case 3:
					// nextShuffled with -1 gives the index that comes before nextIndex in
					// shuffleOrder, or -1 when nextIndex is not in it.
					nextTrackIndex = nextShuffled(nextTrackIndex, -1);
					break;
				case 4:
					if (shuffleCursor > 1 && shuffleOrder != null) 
					{
						// The cursor stands one slot after the playing song. Mode 4 moves it back
						// one slot and plays the slot before that, so the cursor again stands
						// after the song played. At the first slot the index is left alone.
						nextTrackIndex = shuffleOrder[--shuffleCursor - 1];
					}
					break;
				case 5:							
					nextTrackIndex = nextShuffled(nextTrackIndex, -1);
					break;
			}

			this.nextIndex = nextTrackIndex;
		}
	}


	/**
	 * 计算下一首的索引
	 */
	public final void advanceQueue() 
	{
		if (currentQueue == null) 
		{
			return;
		}
		
		
		int nextIndex=this.nextIndex;
		
		// The cursor step stays out of computeNext, so only advanceQueue uses up a shuffle slot.
		// At shuffleOrder.length the cursor stops, and computeNext then returns its input
		// unchanged.
		nextIndex = computeNext(nextIndex);
		if (Config.playMode == 4 && shuffleOrder != null
				&& shuffleCursor < shuffleOrder.length)
		{
			shuffleCursor++;
		}

		this.nextIndex = nextIndex;
	}
			
	/**
	 * @param nextIndex
	 * @return
	 */
	int computeNext(int nextIndex)
	{
		// Worked for a queue of 5 and an input of 4: modes 0 and 2 wrap to 0 and mode 1 stays at
		// 4. Modes 3 and 5 return the next entry of shuffleOrder, and mode 4 returns
		// shuffleOrder[shuffleCursor].
		switch (Config.playMode) 
		{
			case 0:
				nextIndex = nextIndex + 1 >= currentQueue.size() ? 0
						: nextIndex + 1;
				break;
			case 1:
				nextIndex = Math.min(currentQueue.size() - 1, nextIndex + 1);
				break;
			case 2:
				nextIndex = nextIndex + 1 > currentQueue.size() - 1 ? 0
						: nextIndex + 1;
				break;
			case 3:
				// An input of -1 passes this check, and nextShuffled then returns -1.
				if (nextIndex < currentQueue.size()) 
				{
					nextIndex = nextShuffled(nextIndex, 1);
				}
				break;
			case 4:
				if (shuffleOrder != null
						&& shuffleCursor < shuffleOrder.length)
				{					
					// Only reads the cursor: page 3 calls this on every frame for the next
					// title. advanceQueue moves the cursor on.
					nextIndex = shuffleOrder[shuffleCursor];
				}
				break;
			case 5:
				if (nextIndex < currentQueue.size())
				{					
					nextIndex = nextShuffled(nextIndex, 1);				
				}		
				break;
		}
		return nextIndex;
	}
	
	/**
	 * Copies the playing index into nextIndex, so the next advanceQueue or playPrevious starts
	 * from the track now playing.
	 */
	public final void resetQueueIndex()
	{
		this.nextIndex = this.selectedTrackIndex;
	}

	
	/**
	 * 播放下一首媒体文件
	 */
	public final void playNext() 
	{
		playNext(0);
	}

	/**
	 * @param failed tracks skipped so far because they could not be played
	 */
	private void playNext(int failed) 
	{
		// Unlike computeNext, this works from selectedTrackIndex and plays the result at once.
		// Modes 0 and 5 replay the current track from the start instead of moving on.
		switch (Config.playMode) 
		{
		case 0: 
		{
			restartPlayback();
		}
		break;	
		case 1: 
		{
			int old = selectedTrackIndex;
			// Mode 1 stops at the end: on the last track, next equals old and nothing is played.
			int next = Math.min(currentQueue.size() - 1, selectedTrackIndex + 1);			
			if (next != old) 
			{
				// If the next track fails to play, playNext goes on from that track, until every
				// track of the queue has failed once.
				if (!playSong(next) && ++failed < currentQueue.size())
				{
					// Setting selectedTrackIndex to the failed index lets the recursive call step
					// past it. In a queue of 3, the chain stops after the third failure.
					selectedTrackIndex = next;
					playNext(failed);
				}
			}			
		}
		break;
		case 2: 
		{
			int old = selectedTrackIndex;
			// Mode 2 wraps to 0, so only a one-track queue gives next == old and a restart.
			int next = selectedTrackIndex + 1 > currentQueue.size() - 1 ? 0
					: selectedTrackIndex + 1;
			
			if (next != old) 
			{
				if (!playSong(next) && ++failed < currentQueue.size())
				{
					selectedTrackIndex = next;
					playNext(failed);
				}
			}
			else
			{
				restartPlayback();
			}
		}
		break;
		case 3: 
		{
			if (selectedTrackIndex < currentQueue.size()) 
			{
				int old = selectedTrackIndex;
				// nextShuffled returns -1 for an index missing from shuffleOrder, and playSong
				// rejects that.
				int next = nextShuffled(selectedTrackIndex, 1);
				if (next != old) 
				{
					if (!playSong(next) && ++failed < currentQueue.size())
					{
						selectedTrackIndex = next;
						playNext(failed);
					}					
				}
				else
				{
					restartPlayback();
				}
			}
			else
			{
				// An index at or past the end of the queue restarts the current media from 0 and
				// turns the lyrics back on.
				seekTo(-1);
				Config.lyrics.setActive(true);
			}
		}
		break;
		case 4: 
		{
			// Mode 4 stops once the cursor has passed the final shuffle slot.
			if (shuffleOrder != null && shuffleCursor < shuffleOrder.length) 
			{
				int old = selectedTrackIndex;
				// The cursor moves on before playing, so a failed track's slot is used up and the
				// recursive call takes the next slot.
				int next = shuffleOrder[shuffleCursor++];

				if (next != old) 
				{
					if (!playSong(next) && ++failed < currentQueue.size())
					{
						selectedTrackIndex = next;
						playNext(failed);
					}
				}
				else
				{
					restartPlayback();
				}
			}
		}
			break;
		case 5: 
		{
			restartPlayback();
		}
			break;
		}
	}

	private void restartPlayback() 
	{
		// UNREALIZED is excluded because setMediaTime needs a realized player. MMAPI clamps a
		// negative time to 0, so this plays from the start.
		if (player != null && player.getState() != Player.CLOSED && 
				player.getState() != Player.UNREALIZED) 
		{
			Config.lyrics.reset();
			try
			{
				player.setMediaTime(-1);
				player.start();
			}
			catch (MediaException me)
			{
				me.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 播放或暂停媒体文件
	 */
	public final void togglePlay() 
	{
		try 
		{
			if (needsBuffering) 
			{
				// A buffered track can be neither started nor paused until more than 100 KB has
				// arrived.
				if (!isBufferReady()) 
				{
					return;
				}
			}

			// The playing field picks the branch here, not the player's state.
			if (playing)
			{
				pause();
			} 
			else
			{
				resume();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * 拖到时间处开始播放
	 * @param time long Time to seek.
	 */
	public final void seekTo(long time)
	{
		if(player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED)
		{
			try
			{
				// The time is in microseconds, as MMAPI uses, and the lyrics are resynced only
				// when the seek succeeds.
				player.setMediaTime(time);
				Config.lyrics.reset();
			}
			catch (MediaException mediaException)
			{				
				System.out.println("不支持时间定位!");
			}
		}
	}
	
	/**
	 * 设置声音
	 * @param volume int New volume level in percentage.
	 */
	public final void setVolume(int volume)
	{
		// getControl throws on an unrealized or closed player, hence the state checks.
		if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED)
		{
			VolumeControl vc;
			if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null)
			{
				// VolumeControl levels run from 0 to 100.
				vc.setLevel(volume);
			}
		}
    }

	/**
	 * 获取声音
	 * @return int returns the volume in percentage.
	 */
	public final int getVolume()
	{
		if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED)
		{
			VolumeControl vc;
			if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null)
			{
				return vc.getLevel();
			}
		}
		
		// 0 is also returned when there is no player or no volume control, so callers cannot tell
		// silence from no player.
		return 0;
    }


	/**
	 * 播放器的播放时间
	 * @return long
	 */
	public final long getDuration() 
	{
		if (player == null || player.getState() == Player.CLOSED) 
		{
			return 0;
		}
		// Returns the value playIndex cached after prefetch, not a fresh query to the player.
		return duration;
		
	}
	
	/**
	 * 当前曲目可播放的时间，缓冲时按下载进度估算
	 * @return long
	 */
	public final long getPlayTime() 
	{		
		// With 512,000 of 1,024,000 bytes downloaded and a duration of 240,000,000 µs, this gives
		// 120,000,000 − 20,000,000 = 100,000,000 µs. Early in a download the result is negative.
		if (needsBuffering && currentDownload != null)
		{
			// Playable time is estimated from the downloaded share of the file, then reduced by a
			// fixed 20,000,000 µs (20 seconds).
			return 
			currentDownload.downloaded * player.getDuration() / currentDownload.total - 20000000L;
		}
		else
		{
			return getDuration();
		}		
	}
	
	/**
	 * 播放媒体的当前时间
	 * @return long
	 */
	public final long getMediaTime() 
	{
		if (player == null || player.getState() == Player.CLOSED) 
		{
			return 0;
		}
		return player.getMediaTime();
	}

	/**
	 * 按歌手建立曲目索引
	 */
	public final Hashtable buildArtistMap() 
	{
		// The cached map is returned unless a change has set artistsUpdated; the flag is cleared
		// after either path.
		if (artistsUpdated || artistMap == null) 
		{
			artistMap = new Hashtable(5);
			if (trackList != null) 
			{
				int size = trackList.size();
				for (int i = 0; i < size; i++) 
				{
					Id3Tag track = (Id3Tag) trackList.elementAt(i);
					// The singerName field, stored under the tag written by TAG_POS, takes
					// precedence over artist. Tracks with neither field are grouped under
					// Config.unknownArtist.
					String artist = track.singerName;
					if (artist == null)
					{
						artist = track.artist;
					}
					// An empty singerName is not null, so it is not replaced by artist, and such a
					// track goes to Config.unknownArtist even when artist is set.
					if (artist == null || artist.equals("")) 
					{
						if (artistMap.containsKey(Config.unknownArtist)) 
						{
							((Vector) artistMap.get(Config.unknownArtist)).addElement(track);
						} 
						else 
						{
							artistMap.put(Config.unknownArtist, new Vector(5));
							((Vector) artistMap.get(Config.unknownArtist)).addElement(track);
						}
					} 
					else if (artistMap.containsKey(artist)) 
					{
						((Vector) artistMap.get(artist)).addElement(track);
					} 
					else 
					{
						artistMap.put(artist, new Vector(5));
						((Vector) artistMap.get(artist)).addElement(track);
					}
				}
			}
		}
		artistsUpdated = false;

		return artistMap;
	}

	/**
	 * 按文件夹建立曲目索引
	 */
	public final Hashtable buildFolderMap() 
	{
		if (folderUpdated || folderMap == null) 
		{
			folderMap = new Hashtable(5);
			// Only trackList is grouped, so ringtones never appear under any folder.
			for (int i = 0; i < trackList.size(); i++) 
			{
				Id3Tag track = (Id3Tag) trackList.elementAt(i);
				String folderName;
				// A track whose path has no parent, where TextUtil.getParentPath returns null, is
				// left out.
				if ((folderName = TextUtil.getParentPath(track.filePath)) != null) 
				{
					if (folderMap.containsKey(folderName)) 
					{
						((Vector) folderMap.get(folderName)).addElement(track);
					} 
					else 
					{
						folderMap.put(folderName, new Vector(5));
						((Vector) folderMap.get(folderName)).addElement(track);
					}
				}
			}
		}
		
		folderUpdated = false;
		return folderMap;
	}

	/**
	 * 重设随机播放顺序
	 */
	private void shuffleQueue() 
	{
		if (currentQueue == null) 
		{
			// An empty array stops nextShuffled and mode 4 from reading an order left over from an
			// earlier queue.
			shuffleOrder = new int[0];
			return;
		}
		
		shuffleOrder = new int[currentQueue.size()];
		for (int i = 0; i < shuffleOrder.length; i++) 
		{
			shuffleOrder[i] = i;
		}
		// Each of the n rounds swaps a random slot with the last slot. For a queue of 3 starting
		// at [0,1,2], draws of 0, 2 and 1 give [2,1,0], then [2,1,0], then [2,0,1].
		for (int i = 0; i < shuffleOrder.length; i++) 
		{
			// 无符号右移保证随机数非负
			int randomIndex = (random.nextInt() >>> 1) % shuffleOrder.length;
			final int temp = shuffleOrder[randomIndex];
			shuffleOrder[randomIndex] = shuffleOrder[shuffleOrder.length - 1];
			shuffleOrder[shuffleOrder.length - 1] = temp;
		}
		// The cursor restarts at the first slot, so mode 4 begins a new pass.
		shuffleCursor = 0;
	}

	private int nextShuffled(int seed, int increment) 
	{
		// -1 marks an index outside the queue, and playSong rejects it.
		if (seed < 0 || seed >= shuffleOrder.length) 
		{
			return -1;
		}
		
		int sIndex = -1;		
		// A linear search for the slot holding seed, so each step costs up to n comparisons.
		for (int i = 0; i < shuffleOrder.length; i++) 
		{
			if (shuffleOrder[i] == seed) 
			{
				sIndex = i;
				break;
			}
		}
		if (sIndex == -1)
		{
			return -1;
		}
		
		// With order [2,0,1] and seed 0 at slot 1, +1 gives (1+1+3)%3 = 2, so the result is 1.
		// With seed 2 at slot 0, −1 gives (0−1+3)%3 = 2, which wraps round to the last slot.
		int sNext = sIndex + increment + shuffleOrder.length;
		//Adding to ensure positive indices
		sNext = sNext % shuffleOrder.length;
		
		return shuffleOrder[sNext];
	}

	/**
	 * 曲目库文件是否存在
	 */
	public final boolean hasLibrary()
	{
		return fileIo != null
				&& FileControl.fileExists(Config.rootPath + "Melodia/data/" + "melodia.db");
	}

	/**
	 * 加载曲目库记录的播放列表（loadLibrary之后）及试听列表
	 */
	public final void loadPlaylists()
	{
		// This is where the list records become playlists; loadM3u matches their entries against
		// trackList and adds unknown ones through addSong.
		updatePlaylist();
		loadAudition();
	}

	/**
	 * 加载同步数据
	 * @return true for success, false otherwise 
	 */
	boolean loadLibrary() 
	{
		// The counters are reset first because each record read adds one to them. After a failed
		// load they count the records read before the failure.
		Config.trackCount = 0;
		Config.ringtoneCount = 0;
		
		if (fileIo == null) 
		{
			return false;
		}
		try 
		{			
			String libraryPath = Config.rootPath + "Melodia/data/" + "melodia.db";
			System.out.println(libraryPath);
			// 检查文件存在
			if (! FileControl.fileExists(libraryPath)) 
			{
				return false;
			}
			
			// fileSize[0] serves as the count of bytes still to read, and every read below
			// decreases it.
			int[] fileSize=new int[1];
			
			// 读取库文件
			InputStream fin = FileControl.readFile(libraryPath, fileSize);
			if (fin == null) 
			{
				return false;
			}

			String	TAG_SONG_STARTED = "开端", TAG_SONG_ENDED = "结束", 
				 	TAG_LIST = "列表", TAG_PATH = "路径", TAG_TITLE = "歌名", 
					TAG_ARTIST = "歌手", TAG_ALBUM = "专辑", TAG_GENRE = "流派", 
					TAG_BITRATE = "比率", TAG_SAMPLERATE = "码率", TAG_DATE = "时间", 
					TAG_FILESIZE = "大小", TAG_YEAR = "发行", TAG_CHANNELS = "声道", 
					TAG_NUM = "曲号", TAG_POS = "头像", TAG_TITLE2 = "彩铃";	     

			// 读取库文件信息
			byte[] strBuffer = new byte[6];
			// Each record is a 6-byte label, two CJK characters in UTF-8. Except for the start and
			// end labels, the label is followed by a 4-byte length read by TextUtil.bytesToLong
			// and then that many bytes of UTF-8 text. For example, a path field is TAG_PATH, four
			// length bytes giving n, then n bytes of path.
			byte[] lengthBytes = new byte[4];
			
			// Id3 信息;
			Id3Tag track = null;
			while (fileSize[0] > 0)
			{
				fileSize[0] -= fin.read(strBuffer);
				String label = new String(strBuffer, charsetName);
				if (label.equals(TAG_SONG_STARTED)) 
				{
					// Fields that appear before any start label find track null and are skipped.
					track = new Id3Tag();
				}
				else if (label.equals(TAG_SONG_ENDED)) 
				{					
					// The finished record is filed by length. If TextUtil.toSeconds gives a
					// nonzero value under 60, such as 45, it becomes a ringtone; zero, when no
					// length was stored, or 60 and above goes to trackList.
					long duration = track.length;					
					duration = TextUtil.toSeconds(duration);
					
					if (duration < 60 && duration != 0) 
					{
						if (ringtones == null) 
						{
							ringtones = new Vector(100);
						}
						Config.ringtoneCount++;
						ringtones.addElement(track);					
					}
					else
					{					
						if (trackList == null) 
						{
							trackList = new Vector(100);
						}
						Config.trackCount++;
						trackList.addElement(track);
					}					
					track = null;
					
				}
				else if (label.equals(TAG_LIST))
				{
					// 列表
					fileSize[0] -= fin.read(lengthBytes);
					// A list record holds the m3u path as it was saved, and updatePlaylist parses
					// it later.
					int	fieldLength = (int) TextUtil.bytesToLong(lengthBytes);
					byte[] fieldBytes = new byte[fieldLength];
					fin.read(fieldBytes);
					fileSize[0] -= fieldLength;
					pendingPlaylistPaths.addElement(new String(fieldBytes, charsetName));					
				}
				
				else 
				{	fileSize[0] -= fin.read(lengthBytes);
					
					int fieldLength = (int) TextUtil.bytesToLong(lengthBytes);
					// A zero length means an empty field was written, since channel, year and
					// trackNumber are saved even when empty, so no payload follows.
					if (fieldLength > 0) 
					{
						byte[] fieldBytes = new byte[fieldLength];
						fin.read(fieldBytes);
						fileSize[0] -= fieldLength;
						// 判断字段
						if (label.equals(TAG_PATH) && track != null)
							track.setPath(new String(fieldBytes, charsetName));
						else if (label.equals(TAG_TITLE) && track != null)
							track.title = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_ARTIST) && track != null)
							track.artist = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_ALBUM) && track != null)
							track.album = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_GENRE) && track != null)
							track.genre = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_BITRATE) && track != null)
							track.bitRate = Integer.parseInt(new String(fieldBytes, charsetName));
						else if (label.equals(TAG_SAMPLERATE) && track != null)
							track.sampleRate = Integer.parseInt(new String(fieldBytes, charsetName));
						else if (label.equals(TAG_DATE) && track != null) 
						{
							// Numeric fields are stored as decimal text. A malformed one throws,
							// and the whole load returns false.
							track.length = Long.parseLong(new String(fieldBytes, charsetName));
						} 
						else if (label.equals(TAG_FILESIZE) && track != null)
							track.fileSize = Long.parseLong(new String(fieldBytes, charsetName));
						else if (label.equals(TAG_YEAR) && track != null)
							track.year = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_CHANNELS) && track != null)
							track.channel = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_NUM) && track != null)
							track.trackNumber = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_POS) && track != null)
							track.singerName = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_TITLE2) && track != null)
							track.songName = new String(fieldBytes, charsetName);
					}
				}				
			}			
			fin.close();
		} 
		catch (Exception e) 
		{
			// Any failure returns false, but the records read before it have already been added to
			// the lists.
			return false;
		}		
		catch (OutOfMemoryError mm) 
		{
			return false;
		}
		return true;
	}


	/**
	 * 保存当前所有曲目，以及关联的列表
	 */
	public final synchronized void saveLibrary()
	{
		if (fileIo == null) 
		{
			return;
		}
		
		int fieldLength;
		String	TAG_SONG_STARTED = "开端", TAG_SONG_ENDED = "结束", 
			 	TAG_LIST = "列表", TAG_PATH = "路径", TAG_TITLE = "歌名", 
				TAG_ARTIST = "歌手", TAG_ALBUM = "专辑", TAG_GENRE = "流派", 
				TAG_BITRATE = "比率", TAG_SAMPLERATE = "码率", TAG_DATE = "时间", 
				TAG_FILESIZE = "大小", TAG_YEAR = "发行", TAG_CHANNELS = "声道", 
				TAG_NUM = "曲号", TAG_POS = "头像", TAG_TITLE2 = "彩铃";
		try 
		{
			// 生成临时缓存内容;
			if (! FileControl.createDirectory(Config.rootPath + "Melodia/data/"))
			{
				return;
			}
			
			// The whole file is built in memory and handed to FileControl.writeFile in one call,
			// so encoding errors happen before the file is touched.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// Pass 0 writes trackList and pass 1 writes ringtones in the same record format;
			// loadLibrary tells them apart only by length.
			for(int n = 0; n < 2; n++)
			{
				
			
				Vector tracks = n == 0 ? trackList : ringtones;
				if (tracks != null)
				{
					for (int i = 0; i < tracks.size(); i++) 
					{
						Id3Tag track = (Id3Tag) tracks.elementAt(i);
						// 开始新的Id3信息
						bos.write(TAG_SONG_STARTED.getBytes(charsetName));
						if (track.filePath != null
								&& track.filePath.length() != 0) 
						{
							bos.write(TAG_PATH.getBytes(charsetName));
							byte[] strBuffer = track.filePath
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						if (track.title != null
								&& track.title.length() != 0) 
						{
							bos.write(TAG_TITLE.getBytes(charsetName));
							byte[] strBuffer = track.title.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						if (track.artist != null
								&& track.artist.length() != 0) 
						{
							bos.write(TAG_ARTIST.getBytes(charsetName));
							byte[] strBuffer = track.artist
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						if (track.album != null
								&& track.album.length() != 0) 
						{
							bos.write(TAG_ALBUM.getBytes(charsetName));
							byte[] strBuffer = track.album
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						if (track.genre != null
								&& track.genre.length() != 0) 
						{
							bos.write(TAG_GENRE.getBytes(charsetName));
							byte[] strBuffer = track.genre
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						// -1 is treated as "unknown" for bitRate, sampleRate and fileSize, and 0
						// for length. Fields that are unknown are left out rather than
						// written as sentinels.
						if (track.bitRate != -1) 
						{
							bos.write(TAG_BITRATE.getBytes(charsetName));
							byte[] strBuffer = (""
									+ track.bitRate).getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}

						if (track.sampleRate != -1) 
						{
							bos.write(TAG_SAMPLERATE.getBytes(charsetName));
							byte[] strBuffer = (""
									+ track.sampleRate).getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						if (track.length != 0) 
						{
							bos.write(TAG_DATE.getBytes(charsetName));
							byte[] strBuffer = (""
									+ track.length).getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						if (track.fileSize != -1) 
						{
							bos.write(TAG_FILESIZE.getBytes(charsetName));
							byte[] strBuffer = (""
									+ track.fileSize).getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						// channel, year and trackNumber are written whenever they are non-null,
						// even when empty; the loader treats a zero length as having no payload.
						if (track.channel != null) 
						{
							bos.write(TAG_CHANNELS.getBytes(charsetName));
							byte[] strBuffer = track.channel
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						if (track.year != null) 
						{
							bos.write(TAG_YEAR.getBytes(charsetName));
							byte[] strBuffer = track.year
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						
						
						if (track.trackNumber != null) 
						{
							bos.write(TAG_NUM.getBytes(charsetName));
							byte[] strBuffer = track.trackNumber
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						if (track.singerName != null
								&& track.singerName.length() != 0) 
						{
							bos.write(TAG_POS.getBytes(charsetName));
							byte[] strBuffer = track.singerName
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						if (track.songName != null
								&& track.songName.length() != 0) 
						{
							bos.write(TAG_TITLE2.getBytes(charsetName));
							byte[] strBuffer = track.songName
									.getBytes(charsetName);
							fieldLength = strBuffer.length;
							// 写入字段长度
							bos.write(TextUtil.intToBytes(fieldLength));
							// 写入字段内容
							bos.write(strBuffer);
						}
						
						bos.write(TAG_SONG_ENDED.getBytes(charsetName));
					}
				}					
			}
						
			
			// Playlist names follow all the tracks as TAG_LIST records. When not connected, each
			// name is turned back into a path with convertPath(name, true) so that loadM3u can
			// reopen the file.
			if (playlists != null) 
			{
				Enumeration e = playlists.keys();
				while (e.hasMoreElements()) 
				{
					bos.write(TAG_LIST.getBytes(charsetName));
					String playlistName = (String) e.nextElement();
					if (!Config.isConnected) 
					{
						playlistName=TextUtil.convertPath(playlistName, true);
					}
					byte[] strBuffer = playlistName.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
			}
			
				bos.flush();
				
				// 创建或覆盖同步数据库
				FileControl.writeFile(
						Config.rootPath + "Melodia/data/" + "melodia.db",						
						bos.toByteArray());
				
			
			bos.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Saves playlists to storage, overwriting any existing list with the same name
	 * 保存播放列表到存储，重写
	 */
	private synchronized void savePlaylists() 
	{
		if (playlists == null || fileIo == null) 
		{
			return;
		}
		// Each list is written by writePlaylistFile to its own file, whose path comes from its
		// key.
		FileControl.createDirectory(Config.rootPath + "Melodia/melodiaplaylist/");
		Enumeration e = playlists.keys();
		while (e.hasMoreElements())
		{
			writePlaylistFile((String) e.nextElement());
		}
	}

	private void writePlaylistFile(String listName) 
	{
		if (fileIo == null) 
		{
			return;
		}
		Vector songs;
		songs = ((Vector) playlists.get(listName));
		try 
		{
			// The key is the file path when connected; otherwise convertPath(key, true) turns it
			// back into the path.
			String filePath=listName;
			if (!Config.isConnected) 
			{
				filePath=TextUtil.convertPath(filePath, true);
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The output is m3u text: the #EXTM3U header, then one track path per line.
			bos.write("#EXTM3U".getBytes(charsetName));
			bos.write('\n');
			for (int i = 0; i < songs.size(); i++) 
			{
				Id3Tag track = (Id3Tag) songs.elementAt(i);
				
				if (track.filePath != null
						&& track.filePath.length() != 0) 
				{
					bos.write(track.filePath.getBytes(charsetName));
					bos.write('\n');
				}
			}
			bos.flush();
			FileControl.writeFile(filePath, bos.toByteArray());			
			bos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (SecurityException se) 
		{
			// A SecurityException means the file may not be written, and it is dropped without any
			// message.
			return;
		}
	}
	

	/**
	 * 加载试听列表文件
	 * @return
	 */
	boolean loadAudition() 
	{
		if (fileIo == null) 
		{
			return false;
		}
		try 
		{
			String auditionFilePath= Config.rootPath + "Melodia/data/" + "audition.lst";
			
			System.out.println(auditionFilePath);
			// 检查文件存在
			if (! FileControl.fileExists(auditionFilePath)) 
			{
				return false;
			}
			
			int[] fileSize=new int[1];
			
			// 读取库文件
			InputStream fin = FileControl.readFile(
					auditionFilePath, fileSize);
			if (fin == null) 
			{
				return false;
			}

			// Uses the same record format as the library with its own tag set. TAG_FOLDER carries
			// the extension, which playIndex uses for the buffer file, and TAG_FILE the file name,
			// which releasePlayer uses to name a kept buffer.
			String TAG_SONG_STARTED = "开端", TAG_SONG_ENDED = "结束", TAG_PATH = "路径",
					TAG_TITLE = "歌名", TAG_ARTIST = "歌手", 			
					TAG_DATE = "时间", TAG_FILESIZE = "大小",
					TAG_FOLDER = "格式", TAG_FILE = "名称";
			
			// 读取库文件信息
			byte[] strBuffer = new byte[6];
			byte[] lengthBytes = new byte[4];
			
			// Id3 信息;
			Id3Tag track = null;
			while (fileSize[0] > 0) 
			{
				fileSize[0] -= fin.read(strBuffer);
				String label = new String( strBuffer, charsetName);
				if (label.equals(TAG_SONG_STARTED)) 
				{
					track = new Id3Tag();
				} 
				
				else if (label.equals(TAG_SONG_ENDED)) 
				{
					// 最多保留10首
					if (auditionList == null) 
					{
						auditionList = new Vector(10);
					}
					// Reading stops at the end of the eleventh record, so the list holds at most
					// 10 entries and the rest of the file is ignored.
					if (auditionList.size() < 10) 
					{
						auditionList.addElement(track);
					} 
					else 
					{
						break;
					}
					track = null;
				
				
					continue;
				}
				
				else
				{	fileSize[0] -= fin.read(lengthBytes);
					int fieldLength = (int) TextUtil.bytesToLong(lengthBytes);
					if (fieldLength > 0) 
					{
						byte[] fieldBytes = new byte[fieldLength];
						fin.read(fieldBytes);
						fileSize[0] -= fieldLength;
						// 判断字段
						if (label.equals(TAG_PATH) && track != null)
							track.setPath(new String(fieldBytes, charsetName));
						else if (label.equals(TAG_TITLE) && track != null)
							track.title = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_ARTIST) && track != null)
							track.artist = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_DATE) && track != null) 
						{
							track.length = Long
									.parseLong(new String(fieldBytes, charsetName));
						} 
						else if (label.equals(TAG_FILESIZE) && track != null)
							track.fileSize = Long
									.parseLong(new String(fieldBytes, charsetName));
						
						else if (label.equals(TAG_FOLDER) && track != null)
							track.extension = new String(fieldBytes, charsetName);
						else if (label.equals(TAG_FILE) && track != null) 
						{							
							track.fileName=new String(fieldBytes, charsetName);
						}										
						
					}
				}				
			}
			fin.close();			
		} 
		catch (Exception e) 
		{
			return false;
		}
		catch (OutOfMemoryError mm) 
		{
			return false;
		}
		return true;
	}


	private synchronized void saveAudition() 
	{
		if ( auditionList == null || fileIo == null) 
		{
			return;
		}
		// Creates the download folder, into which releasePlayer renames buffer files.
		FileControl.createDirectory(Config.rootPath + Config.downloadFolder);
		for (int i = 0; i < auditionList.size(); i++) 
		{
			auditionList.elementAt(i);
			writeAudition();
		}
	}

	private void writeAudition() 
	{
		if (fileIo == null) 
		{
			return;
		}
		try 
		{
			// 生成临时缓存内容;
			if (! FileControl.createDirectory(
					Config.rootPath + "Melodia/data/"))
			{
				return;
			}
			
			int fieldLength;
			String TAG_SONG_STARTED = "开端", TAG_SONG_ENDED = "结束", TAG_PATH = "路径",
					TAG_TITLE = "歌名", TAG_ARTIST = "歌手",
					TAG_FILESIZE = "大小", TAG_DATE = "时间",
					TAG_FOLDER = "格式", TAG_FILE = "名称";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
			// A null list returns without writing, so the file keeps its old content.
			if ( auditionList == null) 
			{
				return;
			}
			
			
			for (int i = 0; i < auditionList.size(); i++) 
			{
				Id3Tag track = (Id3Tag) auditionList.elementAt(i);
				// 开始新的Id3信息
				bos.write(TAG_SONG_STARTED.getBytes(charsetName));
				if (track.filePath != null
						&& track.filePath.length() != 0) 
				{
					bos.write(TAG_PATH.getBytes(charsetName));
					byte[] strBuffer = track.filePath
							.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				if (track.title != null
						&& track.title.length() != 0) 
				{
					bos.write(TAG_TITLE.getBytes(charsetName));
					byte[] strBuffer = track.title.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				if (track.artist != null
						&& track.artist.length() != 0) 
				{
					bos.write(TAG_ARTIST.getBytes(charsetName));
					byte[] strBuffer = track.artist
							.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				
				if (track.length != 0) 
				{
					bos.write(TAG_DATE.getBytes(charsetName));
					byte[] strBuffer = (""
							+ track.length).getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				
				if (track.fileSize != -1) 
				{
					bos.write(TAG_FILESIZE.getBytes(charsetName));
					byte[] strBuffer = (""
							+ track.fileSize).getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				
				// extension and fileName are saved so that a reloaded audition can be buffered
				// again and kept under its own name.
				if (track.extension != null
						&& track.extension.length() != 0) 
				{
					bos.write(TAG_FOLDER.getBytes(charsetName));
					byte[] strBuffer = track.extension
							.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				
				
				if (track.fileName != null
						&& track.fileName.length() != 0) 
				{
					bos.write(TAG_FILE.getBytes(charsetName));
					byte[] strBuffer = track.fileName
							.getBytes(charsetName);
					fieldLength = strBuffer.length;
					// 写入字段长度
					bos.write(TextUtil.intToBytes(fieldLength));
					// 写入字段内容
					bos.write(strBuffer);
				}
				
				bos.write(TAG_SONG_ENDED.getBytes(charsetName));								
			}
			
			bos.flush();
			
			// 创建或覆盖试听列表文件
			FileControl.writeFile(
					Config.rootPath + "Melodia/data/" + "audition.lst",					
					bos.toByteArray());
			
			bos.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans and populates the track list with all recognized audio files from the specified folder and all its subfolders
	 */
	private boolean scanDir(String folderPath, int depth) 
	{
		// Depth 0 is a root, and folders at depth 10 are not listed, so at most levels 0 to 9 are
		// read. Returning true lets the parent carry on with its other entries.
		if (depth >= 10) 
		{
			return true;
		}

		Config.scannedCount++;
		
		try 
		{
			FileConnection root;

			Enumeration enumeration;
			String entryName;
			root = (FileConnection) Connector.open("file:///"+ folderPath, Connector.READ);
			enumeration = root.list();
			//关闭连接
			root.close();
			root=null;
			// Config.scanCancelled acts as a cancel flag. When it is set, the loop exits and the
			// method returns false, which unwinds every level of the recursion and the root loop
			// in updateTrackList.
			while (! Config.scanCancelled)			
			{				
				if (!enumeration.hasMoreElements())
				{
					return true;
				}
				
				entryName = (String) enumeration.nextElement();
				// FileConnection.list marks folders with a trailing '/', so a recursive call's
				// folderPath already ends with '/' and joining it with the entry name gives the
				// full path.
				String curFile = folderPath + entryName;
				
				if (entryName.endsWith("/"))
				{
					if (! scanDir(curFile, depth + 1))
					{
						return false;
					}
				} 
				else 
				{
					boolean isSongFile = false;
					
					if (entryName.toLowerCase().endsWith(".m3u")) 
					{
						// m3u files are only queued here. They are parsed after the whole scan,
						// when every song on disk is already in trackList.
						pendingPlaylistPaths.addElement(folderPath + entryName);
					}
					else
					{						
					
						for (int j = 0; j < songExtensions.length; j++) 
						{
							isSongFile = entryName.toLowerCase().endsWith(songExtensions[j]);					
							if (isSongFile)
							{
								// addSong returns false only when trackList or ringtones is past
								// 1000 entries, and that ends the whole scan.
								if (!addSong(new Id3Tag(curFile)))
									return false;
								break;
							}						
						}
							
					}					
				}
			}
			// Reached only when the cancel flag has broken the loop.
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// An unreadable folder or a refused access counts as done, so the scan goes on with
			// the sibling folders.
			return true;
		}
		catch (SecurityException se) 
		{
			return true;
		}
	}

	/**
	 * 更新播放列表
	 */
	void updatePlaylist() 
	{	   
		
		if (playlists == null)
			playlists = new Hashtable(5);
		
		if (pendingPlaylistPaths == null || pendingPlaylistPaths.size() == 0)
			return;
			
		
		for (int j = 0; j < pendingPlaylistPaths.size(); j++) 
		{
			String listPath = (String) pendingPlaylistPaths.elementAt(j);
			loadM3u(listPath);
		}
		// Emptied so that a later call does not parse the same lists again.
		pendingPlaylistPaths.removeAllElements();
	}

	
	
	/**
	 * 加载M3U格式文件
	 * @param listPath
	 */
	private void loadM3u(String listPath)
	{
		if (fileIo == null) 
		{
			return;
		}
		
		try 
		{
			
			int[] fileSize=new int[1];
			
			
			// 读取文件
			InputStream fin = FileControl.readFile(listPath, fileSize);
			if (fin == null)
			{
				return;
			}			

			// The first 7 bytes must be exactly #EXTM3U; a file without that header gets no
			// playlist.
			byte[] buf = new byte[7];
			int headerLength = fin.read(buf);
			fileSize[0] -= headerLength;
			String tag=new String(buf, "UTF-8");
			if( !tag.equals("#EXTM3U") ) return;
			

			if(!Config.isConnected)
			{
				// When not connected, the file path is turned into a list name by
				// TextUtil.convertPath(path, false). That name is then the key used in createPlaylist and
				// addToPlaylist.
				listPath=TextUtil.convertPath(listPath, false);
			}
						
			
			// If the name already exists, createPlaylist returns false, and the entries are still
			// added to the existing list.
			createPlaylist(listPath);
			
			// The rest of the file is read into one buffer sized by the bytes left after the
			// header.
			buf = new byte[fileSize[0]];
			fin.read(buf);
			
			fin.close();
			
			int start;
			int end;
			
			int i = 1;
			while (i < fileSize[0]) 
			{
				// 跳过‘#’开头的注释行
				if (buf[i] == '#') 
				{
					i++;
					while (buf[i++] != 0x0A)
					{
					}
					continue;
				}
								
				start = i;
				
				while (buf[i++] != 0x0A)
				{
				}

				// end points two bytes before the byte after the LF, dropping the LF and one
				// more byte. This suits CRLF lines; with bare LF, the final character of the path
				// is lost.
				end = i - 2;
				
				// 拷贝索引并新建音频
				byte[] entryBytes = new byte[end - start + 1];
				System.arraycopy(buf, start, entryBytes, 0, entryBytes.length);
				String entryPath=new String(entryBytes, "UTF-8");
				
				//Valid File
				boolean isValid=false;
				
				// 检查合法路径
				for (int j = 0; j < rootPaths.length; j++) 
				{
					// Only entries under one of the scan roots are accepted; others are printed
					// and skipped.
					if( entryPath.startsWith(rootPaths[j]) )
					{
						isValid=true;
						break;
					}
				}
				
				if(!isValid)
				{
					System.out.println("非法路径"+entryPath);
				}
				else
				{
					Id3Tag track = new Id3Tag(entryPath);
					
					if (trackList != null
							&& trackList.contains(track)) 
					{
						// The stored Id3Tag is added rather than the new one, so the list shares
						// the object that holds the loaded metadata.
						Id3Tag trackOld = (Id3Tag) trackList
								.elementAt(trackList.indexOf(track));
						addToPlaylist(trackOld, listPath);
					} 
					else 
					{
						// An unknown entry goes into the library first. If addSong files it under
						// ringtones, addToPlaylist refuses it because it is not in trackList.
						addSong(track);
						addToPlaylist(track,listPath);
					}

					System.out.println(entryPath+"已添加到列表"+listPath);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	/**
	 * 添加曲目到库
	 * @param track 曲目信息
	 * @return success or failure
	 */
	public final boolean addSong(Id3Tag track) 
	{
		if (trackList == null) 
		{
			trackList = new Vector();
		}
		// The cap is checked before adding, so the list can reach 1001 entries: at 1000 the check
		// passes and one more track is added.
		if (trackList.size() > 1000)
		{
			return false;
		}
		
		// A duplicate counts as success, so a scan continues past it.
		if (trackList.contains(track)) 
		{
			System.out.println("已存在曲目!");
			return true;
		}

		try
		{
			// Config.playFromUrl picks how a player is built: from a file URL, or from a stream read
			// through FileControl. playIndex uses the same switch.
			int mode = Config.playFromUrl ? 1:0;
						
			// The duration is probed only for tracks that TrackInfoLoader.isValidTrack accepts;
			// other tracks keep the length their Id3Tag already had.
			if (TrackInfoLoader.isValidTrack(track))
			{			
				Player player = null;
				try 
				{				
					//Load Player
					switch (mode) 
					{
					case 0:	
						InputStream fin = FileControl.readFile(
								track.filePath, null);					
						if (fin == null) 
							throw new Exception("读取文件失败!");
					
						player = Manager.createPlayer(fin,
								TextUtil.getContentType(track.extension) );
					break;
					
					case 1:
						player = Manager.createPlayer(TextUtil.toFileUrl(track.filePath));
					break;
					
					}
					
					if (player == null) 
					{
						throw new Exception("播放器创建失败!");
					}						
					
					// The file is realized and prefetched only to learn its duration, which is
					// then stored in length. If this fails, the exception is swallowed and
					// length keeps whatever value it already had.
					player.realize();
					player.prefetch();					
					long duration=player.getDuration();
					track.length = duration;
					
					player.deallocate();
					player.close();
				}
				catch (Exception be) 
				{
					be.printStackTrace();						
					if (player != null)
						player.close();
				}
			}
			// Failures while reading tags are ignored, and the track is still filed by whatever
			// length it has.
			TrackInfoLoader.loadTrackInfo(track, false, false, true, false);			
		}					
		catch (Exception be) 
		{
		}
		
		long duration = track.length;					
		duration = TextUtil.toSeconds(duration);
		
		// Filed by length in seconds: 1 to 59 becomes a ringtone, and 0 or 60 and above goes to
		// trackList.
		if (duration < 60 && duration != 0)
		{
			if (duration > 0)
			{
				if (ringtones == null)
				{
					ringtones = new Vector();
				}
				
				// Ringtones follow the same 1000-entry cap and duplicate rule as tracks.
				if (ringtones.size() > 1000)
				{
					return false;
				}
				
				if (ringtones.contains(track)) 
				{
					System.out.println("已存在铃声!");
					return true;
				}
				
				ringtones.addElement(track);
				Config.ringtoneCount++;
			}
		}
		else
		{
		
			trackList.addElement(track);
			Config.trackCount++;
		}
		
		// The canvas is repainted and flushed after each track is added.
		KuGouPlayer.controller.repaint();
		KuGouPlayer.controller.serviceRepaints();
		
		artistsUpdated = true;
		folderUpdated = true; 		
		return true;
	}
	/**
	 * 添加曲目到试听列表
	 * @param track
	 * @return success or failure
	 */
	public final boolean addAudition(Id3Tag track) 
	{
		int MAX_AUDITION_SIZE=10;
		
		if (auditionList == null) 
		{
			auditionList = new Vector(MAX_AUDITION_SIZE);
		}
		
		System.out.println("添加到试听列表:"+track.filePath);
		
		// A full list is not trimmed; an eleventh audition is refused and dialog 29 is shown.
		if ( auditionList.size() < MAX_AUDITION_SIZE ) 
		{
			auditionList.addElement(track);		
			saveAudition();
		}
		else
		{
			Config.dialogs.showDialog(29);	
			return false;
		}	
		
		return true;
	}
	
	/**
	 *按标题排序播放列表
	 * Sorts current track list by title using a Shell sort
	 */
	
	public final void sortByTitle()
	{
		Id3Tag cur = currentTrack;
		int N = trackList.size();
		// Shell sort with gaps 1, 4, 13, 40 and so on. For 20 tracks the gaps used are 13, 4, then
		// 1, since h stops growing once it exceeds N/3 = 6.
		int h = 1;
		while (h <= N / 3) h = 3 * h + 1;
		while (h > 0)
		{
			for (int i = h; i < N; i++)
		      {
				Id3Tag v = (Id3Tag) trackList.elementAt(i);
				int j = i;
		         while (j - h >= 0) 
		         {
		        	 Id3Tag prev   = (Id3Tag) trackList.elementAt(j-h);
		        	 
		        	 // A missing title falls back to the file title taken from the path, so
		        	 // untitled tracks sort in among titled ones.
		        	 String prevTitle = prev.title;
		        	 if (prevTitle == null)
		        		 prevTitle = TextUtil.getFileTitle(prev.filePath);
		        	
		        	 String vTitle = v.title;
		        	 if (vTitle == null)
		        		 vTitle   = TextUtil.getFileTitle(v.filePath);
		        	 // String.compareTo orders by UTF-16 code units, so upper case sorts before
		        	 // lower case and no locale rules apply.
		        	 if( prevTitle.compareTo(vTitle) > 0) 
		        	 {
		        		 trackList.setElementAt(prev, j);
		        		}
		        	 else
		        	 {
		        		 break;
		        	 }
		        	 
		            j -= h;
		         }
		         trackList.setElementAt(v, j);
		      }
		      h = (h - 1) / 3;      
		}
		
		// The list is reordered in place, so the playing index is looked up again, but only when
		// trackList is the queue; other queues are separate vectors and keep their own order.
		if (currentQueue == trackList)
		{
			Config.lastTrack = selectedTrackIndex = trackList.indexOf(cur);
			updateCurrentTrack();
		}
	}
	
	/**
	 * 按歌手排序列表
	 */
	public final void sortByArtist()
	{
		Id3Tag cur = currentTrack;
		int N = trackList.size();
		int h = 1;
		while (h <= N / 3) h = 3 * h + 1;
		while (h > 0)
		{
			for (int i = h; i < N; i++)
		      {
				Id3Tag v = (Id3Tag) trackList.elementAt(i);
				int j = i;
		         while (j - h >= 0) 
		         {
		        	 Id3Tag prev   = (Id3Tag) trackList.elementAt(j-h);
		        	 
		        	 // singerName is preferred to artist, as in buildArtistMap. A track with
		        	 // neither compares as the empty string and sorts first.
		        	 String prevArtist = prev.singerName;
		        	 if (prevArtist == null)
		        		 prevArtist = prev.artist;
		        	 if (prevArtist == null)
		        		 prevArtist = "";
		        	
		        	 String vArtist = v.singerName;
		        	 if (vArtist == null)
		        		 vArtist = v.artist;
		        	 if (vArtist == null)
		        		 vArtist   = "";
		        	 if( prevArtist.compareTo(vArtist) > 0) 
		        	 {
		        		 trackList.setElementAt(prev, j);
		        		}
		        	 else
		        	 {
		        		 break;
		        	 }
		        	 
		            j -= h;
		         }
		         trackList.setElementAt(v, j);
		      }
		      h = (h - 1) / 3;      
		}
		
		if (currentQueue == trackList)
		{
			Config.lastTrack = selectedTrackIndex = trackList.indexOf(cur);
			updateCurrentTrack();
		}
	}


	
	/**
     * 检查缓冲可行性
     * @return boolean
     */
    boolean isBufferReady()
    {
        // Buffering counts as ready once more than 102400 bytes have been downloaded.
        if( currentDownload != null && currentDownload.downloaded > 100*1024)
        {
            // Exactly 102,400 bytes is still not ready; 102,401 is.
            return true;
        }
        else
        {                    
            return false;
        }
    }
	
}
