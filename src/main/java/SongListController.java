/*
 * Drives the song-list screen by turning key codes buffered in its fields into list navigation,
 * option-menu, popup, folder-browser and playback actions, and by rebuilding the visible ItemList
 * for each list mode. Each call to update handles at most one pending key, turns a long-held key
 * into a repeating one, runs any pending slide animation to its end, and ages the scroll-hint
 * counters. setMode and refreshList both go through loadMode, which picks the option-menu items,
 * starts a slide and refills itemList from the PlaylistPlayer's vectors and maps. Song lists put a
 * back row at index 0, so each song row sits one above its index in the source vector. Menu
 * choices come back through onResult, and several actions hand work to background threads or to
 * input forms on the display.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * loadMode registers this controller as the option menu's ResultListener, so menu picks arrive in
 * onResult. State is shared with the rest of the player through static Config fields. In update,
 * the flags Config.popupShown, Config.browserShown and Config.optionMenu.active decide which layer
 * gets a key, checked in that order before the list itself.
 */
public final class SongListController implements ResultListener
{
   /**
    * Source of every song vector, group map, playback call and removal; the list rows mirror its
    * vectors.
    */
   PlaylistPlayer model;
   TrackInfoForm infoForm;
   /**
    * Screen size, copied from Config once in the constructor.
    */
   int width;
   int height;
   /**
    * Current list mode as loadMode fills it: 1 is the top menu built from modeNames, 2 all tracks,
    * 3 artists, 4 playlists, 5 folders, 6 ringtones and 7 auditions. It starts at 0, which
    * loadMode treats as having no earlier list to slide from.
    */
   int mode;
   /**
    * Rows on screen. In every mode but 1, row 0 is the back row and row n shows element n - 1 of
    * the source vector.
    */
   ItemList itemList;
   /**
    * Copy of the old rows taken by startScroll for a slide; update clears it and drops it once the
    * slide has run.
    */
   ItemList backupList;
   /**
    * Key of the shown source: a fixed literal for all tracks, ringtones and auditions, or the key
    * of the artist, playlist or folder picked in a drill-down. It also names the playback source
    * in isCurrentSong and selectSource.
    */
   String currentCategory;
   /**
    * Drill-down flags. inGroupView means mode 3 shows one artist's songs, inCollectionView means
    * mode 4 shows one playlist, and inSubView means mode 5 shows one folder. Any set flag, like
    * mode 2, marks the list as songs for paging and for the scroll-hint counters.
    */
   private boolean inGroupView;
   private boolean inCollectionView;
   private boolean inSubView;
   /**
    * Folder picker, used only while Config.browserShown is set; it becomes null when the user
    * backs out past its root.
    */
   PathBrowser pathBrowser;
   /**
    * Playlist chooser built by onResult case 33; update reads it only while Config.popupShown is
    * true.
    */
   ListMenu popupMenu;
   /**
    * Titles of the top-menu rows. Its length sets the number of mode 1 rows, and loadMode gives
    * subtitles to indices 0 through 5.
    */
   static String[] modeNames;
   /**
    * Stack of cursor rows saved on drill-down and restored on the way back. pushCursor keeps at
    * most three, and historyTop counts the rows saved.
    */
   int[] cursorHistory;
   int historyTop;
   /**
    * Key state read by update. pendingKey is handled once and cleared. heldKey counts keyHoldTicks
    * until it becomes repeatKey, and repeatKey then acts on each update while no key is held.
    * releasedKey swallows one repeat tick, and a non-zero lastReleasedKey rearms the held-key
    * hint. resetState zeroes all of these except lastReleasedKey.
    */
   int heldKey;
   int pendingKey;
   int releasedKey;
   int repeatKey;
   int lastReleasedKey;
   int keyHoldTicks;
   /**
    * Slide animation state: scrollOffset runs from 0 toward plus or minus the slide buffer height,
    * and scrollForward picks the sign.
    */
   boolean scrolling;
   boolean scrollForward;
   int scrollOffset;
   /**
    * Scroll-hint counters. scrollPresses counts single up and down presses in song lists, and
    * repeatCounter counts updates since the last press or page jump; after five quiet updates both
    * reset. hintShown limits the held-key hint to once until the next release.
    */
   private boolean autoRepeat;
   private int scrollPresses;
   private int repeatCounter;
   private boolean hintShown;
   /**
    * Set by the edit-info action to whether the edited song was playing when it was paused.
    */
   boolean wasPlaying = false;
   
   /**
    * Stores only the model and the screen size. update, setMode and the list helpers need
    * itemList, cursorHistory and modeNames to be non-null before they run.
    */
   public SongListController( PlaylistPlayer playlistPlayer )
   {
      this.model = playlistPlayer;
      this.width = Config.screenWidth;
      this.height = Config.screenHeight;
   }

   /**
    * Fills the option menu's items for the given mode and the current selection; it does not open
    * the menu. On the back row at index 0, mode 2 gets its back-row variant and other modes get
    * the plain list menu. Every branch uses the first menu layout.
    */
   private void showHint( int context )
   {
      if ( context != 1 )
      {
         if ( itemList.getSelectedIndex() == 0 )
         {
            if ( context == 2 )
            {
               Config.optionMenu.setItems( Config.allSongsBackMenu, Resources.menuLayout[0] );
            }
            else
            {
               Config.optionMenu.setItems( Config.listMenu, Resources.menuLayout[0] );
            }
            return;
         }

         // In playlist mode a song list gets the playlist-songs menu. On the playlist index, the
         // trailing row titled artistNames[0] is told apart from real playlists by its title.
         if ( context == 4 )
         {
            if ( inCollectionView )
            {
               Config.optionMenu.setItems( Config.playlistSongsMenu, Resources.menuLayout[0] );
               return;
            }
            
            ListItem item = itemList.getSelectedItem();
            if ( !item.title.equals( Config.artistNames[0] ) )
            {
               Config.optionMenu.setItems( Config.playlistMenu, Resources.menuLayout[0] );
               return;
            }

            Config.optionMenu.setItems( Config.listMenu, Resources.menuLayout[0] );
            return;
         }

         if ( context == 6 )
         {
            Config.optionMenu.setItems( Config.ringtoneMenu, Resources.menuLayout[0] );
            return;
         }

         if ( context == 7 )
         {
            Config.optionMenu.setItems( Config.auditionMenu, Resources.menuLayout[0] );
            return;
         }

         if ( context == 2 )
         {
            Config.optionMenu.setItems( Config.allSongsMenu, Resources.menuLayout[0] );
            return;
         }

         // Modes 3 and 5, and any mode not handled above, use the plain list menu at the group
         // index and the group-song menu inside a drill-down.
         if ( !inGroupView && !inCollectionView && !inSubView )
         {
            Config.optionMenu.setItems( Config.listMenu, Resources.menuLayout[0] );
            return;
         }
         
         Config.optionMenu.setItems( Config.groupSongsMenu, Resources.menuLayout[0] );
         return;
      }

      Config.optionMenu.setItems( Config.listMenu, Resources.menuLayout[0] );
   }

   public final void hideMenu()
   {
      resetState();
      Config.optionMenu.setActive( false );
   }

   public final void setCursor( int index )
   {
      itemList.setSelectedIndex( index );
   }

   public final void update()
   {
      if ( lastReleasedKey != 0 )
      {
         hintShown = false;
         lastReleasedKey = 0;
      }

      if ( pendingKey != 0 )
      {
         int key = pendingKey;

         // While the playlist popup is up it takes every key, so neither the list nor the option
         // menu moves under it.
         if ( Config.popupShown )
         {
            if ( key == -1 )
            {
               popupMenu.moveUp();
            }
            else if ( key == -2 )
            {
               popupMenu.moveDown();
            }
            else if ( key == -7 )
            {
               // -7 closes the popup without adding anything.
               popupMenu = null;
               Config.popupShown = false;
               Config.repaintNeeded = true;
            }
            else if ( key == -6 || key == -5 )
            {
               Config.popupShown = false;
               Config.repaintNeeded = true;

               // The last popup row is the extra entry that onResult case 33 appends after the
               // playlists, so it opens the name form for the selected song instead of adding it.
               // Any other row adds the song, found at the selected row minus one, to that
               // playlist, then shows progress box 3 while SelectItemTask runs on its own thread.
               int selected = popupMenu.selected;
               if ( selected == popupMenu.count - 1 )
               {
                  resetState();
                  KuGouPlayer.controller.showInputForm( Config.artistNames[1], getSongAt( itemList.getSelectedIndex() - 1 ) );
               }
               else
               {
                  String playlistName = popupMenu.getItemText( selected );
                  model.addToPlaylist( getSongAt( itemList.getSelectedIndex() - 1 ), playlistName );
                  Config.progressBox = 3;
                  new Thread( new SelectItemTask( this, playlistName ) ).start();
               }
            }
         }
         else if ( Config.browserShown )
         {
            if ( key == -1 )
            {
               pathBrowser.list.moveUp();
            }
            else if ( key == -2 )
            {
               pathBrowser.list.moveDown();
            }
            else if ( key == -4 )
            {
               // descend into the selected entry, keeping the old entries if it is empty
               String[] previousParts = pathBrowser.entries;
               // listFolder replaces entries. An empty or null result means the entry has nothing
               // below it, so the previous listing is restored and depth is left unchanged.
               pathBrowser.listFolder( pathBrowser.list.getItemText( pathBrowser.list.selected ) );
               if ( pathBrowser.entries != null && pathBrowser.entries.length != 0 )
               {
                  pathBrowser.list.setItems( pathBrowser.entries, null, null );
                  // depth counts levels below the root listing; -3 uses it to choose between going
                  // up a level and closing the browser.
                  pathBrowser.depth++;
               }
               else
               {
                  pathBrowser.entries = previousParts;
                  pathBrowser.list.setItems( pathBrowser.entries, null, null );
               }
            }
            else if ( key == -3 )
            {
               // Backing out one level. Example: depth 2 drops to 1 and the list is relisted
               // through listFolder. Depth 1 drops to 0 and the root paths come back. Depth 0
               // drops to -1, is clamped to 0 and sets status 0, which closes the browser and
               // drops pathBrowser.
               pathBrowser.depth--;
               int status;
               if ( pathBrowser.depth < 0 )
               {
                  pathBrowser.depth = 0;
                  status = 0;
               }
               else
               {
                  if ( pathBrowser.depth == 0 )
                  {
                     pathBrowser.entries = TextUtil.getRootPaths();
                  }
                  else
                  {
                     // getParentPath is applied twice to the selected entry's text to name the
                     // listing shown one level up.
                     pathBrowser.listFolder( TextUtil.getParentPath( TextUtil.getParentPath( pathBrowser.list.getItemText( pathBrowser.list.selected ) ) ) );
                  }

                  pathBrowser.list.setItems( pathBrowser.entries, null, null );
                  status = 1;
               }

               if ( status == 0 )
               {
                  pathBrowser = null;
                  Config.browserShown = false;
                  Config.repaintNeeded = true;
               }
            }
            else if ( key == -5 )
            {
               // -5 confirms the choice. The selected entry becomes the scan folder, or null when
               // nothing was listed. The list then returns to the top menu, and PlayTask runs on a
               // new thread under progress box 1.
               Config.browserShown = false;
               Config.repaintNeeded = true;

               if ( pathBrowser.entries == null )
               {
                  Config.scanFolder = null;
               }
               else
               {
                  Config.scanFolder = pathBrowser.list.getItemText( pathBrowser.list.selected );
               }

               Config.progressBox = 1;
               setMode( 1 );
               new Thread( new PlayTask( this ) ).start();
            }
            else if ( key == -6 )
            {
               // -6 jumps straight back to the root paths at depth 0.
               pathBrowser.entries = TextUtil.getRootPaths();
               pathBrowser.list.setItems( pathBrowser.entries, null, null );
               pathBrowser.depth = 0;
            }
            else if ( key == -7 )
            {
               // -7 does not close the browser here; it only sets browserState to 3 and asks for a
               // repaint.
               Config.repaintNeeded = true;
               Config.browserState = 3;
            }
         }
         else if ( key == -1 )
         {
            // -1 and -2 move the option menu when it is open and the list selection otherwise. In
            // song lists each press also feeds the scroll-hint counters that update checks at its
            // end.
            if ( Config.optionMenu.active )
            {
               Config.optionMenu.moveUp();
            }
            else
            {
               if ( mode == 2 || inGroupView || inCollectionView || inSubView )
               {
                  scrollPresses++;
                  autoRepeat = true;
                  repeatCounter = 0;
               }

               itemList.selectPrevious();
            }
         }
         else if ( key == -2 )
         {
            if ( Config.optionMenu.active )
            {
               Config.optionMenu.moveDown();
            }
            else
            {
               if ( mode == 2 || inGroupView || inCollectionView || inSubView )
               {
                  scrollPresses++;
                  autoRepeat = true;
                  repeatCounter = 0;
               }

               itemList.selectNext();
            }
         }
         // keys 1 and 3 jump a page up or down
         else if ( key == Canvas.KEY_NUM1 )
         {
            if ( !Config.optionMenu.active )
            {
               if ( mode == 2 || inGroupView || inCollectionView || inSubView )
               {
                  // The page jump keeps the cursor at least half a screen from either end.
                  // Example: visibleCount 8 gives halfVisible 4. With 30 rows and the cursor at
                  // 20, 20 is below 26 and stays, and the new cursor is max(4, 20 - 8) = 12. A
                  // cursor at 28 is first pulled to 25 and lands on 17. At or below row 4 nothing
                  // happens.
                  int halfVisible = itemList.visibleCount >> 1;
                  int index = itemList.getSelectedIndex();
                  if ( index > halfVisible )
                  {
                     if ( index >= itemList.items.size() - halfVisible )
                     {
                        index = itemList.items.size() - halfVisible - 1;
                     }

                     int maxIndex = Math.max( halfVisible, index - itemList.visibleCount );
                     itemList.setSelectedIndex( maxIndex );
                     autoRepeat = true;
                     repeatCounter = 0;
                  }
               }
            }
         }
         else if ( key == Canvas.KEY_NUM3 )
         {
            if ( !Config.optionMenu.active )
            {
               if ( mode == 2 || inGroupView || inCollectionView || inSubView )
               {
                  // Mirror of the page-up step. Example: visibleCount 8 and 30 rows with the
                  // cursor at 2: 2 is below 25, is raised to 4, and the new cursor is min(25, 4 +
                  // 8) = 12. From row 25 on the key does nothing.
                  int halfVisible = itemList.visibleCount >> 1;
                  int index = itemList.getSelectedIndex();
                  if ( index < itemList.items.size() - halfVisible - 1 )
                  {
                     if ( index < halfVisible )
                     {
                        index = halfVisible;
                     }

                     int minIndex = Math.min( itemList.items.size() - halfVisible - 1, index + itemList.visibleCount );
                     itemList.setSelectedIndex( minIndex );
                     autoRepeat = true;
                     repeatCounter = 0;
                  }
               }
            }
         }
         else if ( key == -8 )
         {
            // -8 deletes the selected song straight from a song list with the menu closed; the
            // back row at index 0 is ignored.
            if ( !Config.optionMenu.active )
            {
               if ( mode == 2 || inGroupView || inCollectionView || inSubView )
               {
                  if ( itemList.getSelectedIndex() > 0 )
                  {
                     System.out.println( "remove song" );
                     Id3Tag songToRemove = getSongAt( itemList.getSelectedIndex() - 1 );
                     Config.optionMenu.setActive( false );

                     // Removing the track that is loaded also resets and hides its lyrics and
                     // photo.
                     if ( model.currentTrack == songToRemove )
                     {
                        Config.lyrics.reset();
                        Config.photoLoader.reset();
                        Config.lyrics.setActive( false );
                        Config.photoLoader.clearPhoto( true );
                     }

                     // The reference comparison matches the literal that loadMode assigns in
                     // ringtone mode; other lists remove through removeSong.
                     if ( currentCategory == "rings*" )
                     {
                        model.removeRingtone( songToRemove );
                        itemList.removeItem( itemList.getSelectedIndex() );
                     }
                     else
                     {
                        model.removeSong( songToRemove );
                        itemList.removeItem( itemList.getSelectedIndex() );

                        // Artist and folder maps are rebuilt after a removal, so getSongAt reads
                        // the groups without the removed song.
                        if ( mode == 3 )
                        {
                           model.buildArtistMap();
                        }
                        else if ( mode == 5 )
                        {
                           model.buildFolderMap();
                        }
                     }

                     // One row left means only the back row remains, so the drill-down flag is
                     // cleared and the group index is reloaded.
                     if ( itemList.items.size() <= 1 )
                     {
                        if ( mode == 3 )
                        {
                           inGroupView = false;
                        }
                        else if ( mode == 5 )
                        {
                           inSubView = false;
                        }

                        refreshList();
                     }

                     Config.redrawBackground = true;
                     // The confirmation dialog names the removed song by its file name.
                     Config.dialogs.show( new ColorTextPanel( Config.artistNames[15], songToRemove.fileName + "\n" + Config.artistNames[19], Config.artistNames[17], null, Resources.dialogLayout[0] ) );
                  }
               }
            }
         }
         else if ( key == -6 && !Config.optionMenu.active )
         {
            // -6 with the menu closed opens it. Items are chosen for the current mode, the canvas
            // is redrawn once, and its content is frozen behind the menu.
            showHint( mode );
            KuGouPlayer.controller.redraw();
            Config.contentFrozen = true;
            Config.optionMenu.setActive( true );
         }
         else if ( Config.optionMenu.active )
         {
            // With the menu open, -4 enters a submenu only when the selected entry has children,
            // and -3 goes back. -5 or -6 tries to enter, and when enter returns false on a
            // toggleable entry, its mark flips instead.
            if ( key != -5 && key != -6 )
            {
               if ( key == -4 )
               {
                  MenuEntry item = Config.optionMenu.getSelected();
                  if ( item.items.entries.size() > 0 )
                  {
                     Config.optionMenu.enter();
                  }
               }
               else if ( key == -3 )
               {
                  Config.optionMenu.back();
               }
            }
            else
            {
               MenuEntry item = Config.optionMenu.getSelected();
               if ( !Config.optionMenu.enter() )
               {
                  if ( item.toggleable )
                  {
                     Config.optionMenu.toggleMark();
                  }
               }
            }
         }
         else
         {
            // With no overlay open, the key acts on the list by mode. In each song mode, -7, or a
            // select on the back row, leaves the drill-down or returns to the top menu and
            // restores the saved cursor.
            switch ( mode )
            {
               case 1:
                  if ( key == -5 )
                  {
                     // The top-menu cursor is saved first so that returning from the chosen list
                     // restores it. Rows 0 to 4 map to modes 2, 6, 3, 4 and 5; row 5 calls
                     // ImageLabel.showHome and stays in mode 1.
                     pushCursor( itemList.getSelectedIndex() );
                     switch ( itemList.getSelectedIndex() )
                     {
                        case 0:
                           setMode( 2 );
                           break;
                        case 1:
                           setMode( 6 );
                           break;
                        case 2:
                           setMode( 3 );
                           break;
                        case 3:
                           setMode( 4 );
                           break;
                        case 4:
                           setMode( 5 );
                           break;
                        case 5:
                           ImageLabel.showHome();
                           break;
                        default:
                           break;
                     }
                  }
                  break;

               case 3:
               case 5:
                  // Inside an artist or a folder, selecting a song plays it with source number 1
                  // for artists and 3 for folders, the same numbers loadMode records for those
                  // lists.
                  if ( inGroupView || inSubView )
                  {
                     if ( key == -7 )
                     {
                        if ( mode == 3 )
                        {
                           inGroupView = false;
                        }
                        else
                        {
                           inSubView = false;
                        }

                        refreshList();
                        popCursor();
                     }
                     else if ( key == -5 )
                     {
                        if ( hasSelectedSong() )
                        {
                           int sourceMode;
                           if ( mode == 3 )
                           {
                              sourceMode = 1;
                           }
                           else
                           {
                              sourceMode = 3;
                           }

                           playSong( currentCategory, sourceMode );
                        }
                        else
                        {
                           if ( mode == 3 )
                           {
                              inGroupView = false;
                           }
                           else
                           {
                              inSubView = false;
                           }

                           refreshList();
                           popCursor();
                        }
                     }
                  }
                  else
                  {
                     if ( key == -5 )
                     {
                        // At the group index, selecting a group stores its key in currentCategory
                        // and sets the drill-down flag before refreshList, so loadMode fills in
                        // that group's songs; the cursor is saved for the way back.
                        if ( hasSelectedSong() )
                        {
                           if ( mode == 3 )
                           {
                              inGroupView = true;
                           }
                           else
                           {
                              inSubView = true;
                           }

                           ListItem item = itemList.getSelectedItem();
                           currentCategory = item.itemKey;
                           pushCursor( itemList.getSelectedIndex() );
                           refreshList();
                        }
                        else
                        {
                           setMode( 1 );
                           popCursor();
                        }
                     }
                     else if ( key == -7 )
                     {
                        setMode( 1 );
                        popCursor();
                     }
                  }
                  break;

               // The audition list plays with source number 5 and otherwise behaves like the
               // all-tracks list.
               case 7:
                  if ( key == -7 )
                  {
                     setMode( 1 );
                     popCursor();
                  }
                  else if ( key == -5 )
                  {
                     if ( hasSelectedSong() )
                     {
                        playSong( currentCategory, 5 );
                     }
                     else
                     {
                        setMode( 1 );
                        popCursor();
                     }
                  }
                  break;

               case 4:
                  // Playlist mode. Inside a playlist, songs play with source number 2. On the
                  // index, the last row is the extra entry that opens the name form instead of
                  // drilling in.
                  if ( inCollectionView )
                  {
                     if ( key == -7 )
                     {
                        inCollectionView = false;
                        refreshList();
                        popCursor();
                     }
                     else if ( key == -5 )
                     {
                        if ( hasSelectedSong() )
                        {
                           playSong( currentCategory, 2 );
                        }
                        else
                        {
                           inCollectionView = false;
                           refreshList();
                           popCursor();
                        }
                     }
                  }
                  else if ( key == -7 )
                  {
                     setMode( 1 );
                     popCursor();
                  }
                  else
                  {
                     if ( itemList.getSelectedIndex() != itemList.items.size() - 1 )
                     {
                        if ( key == -5 )
                        {
                           if ( hasSelectedSong() )
                           {
                              inCollectionView = true;
                              ListItem item = itemList.getSelectedItem();
                              currentCategory = item.itemKey;
                              System.out.println( "??:" + currentCategory );
                              pushCursor( itemList.getSelectedIndex() );
                              refreshList();
                           }
                           else
                           {
                              setMode( 1 );
                              popCursor();
                           }
                        }
                     }
                     else if ( key == -5 )
                     {
                        resetState();
                        KuGouPlayer.controller.showInputForm( Config.artistNames[1], null  );
                     }
                  }
                  break;

               // Ringtones play with source number 4 and all tracks with 0, matching the numbers
               // set in loadMode.
               case 6:
                  if ( key == -7 )
                  {
                     setMode( 1 );
                     popCursor();
                  }
                  else if ( key == -5 )
                  {
                     if ( hasSelectedSong() )
                     {
                        playSong( currentCategory, 4 );
                     }
                     else
                     {
                        setMode( 1 );
                        popCursor();
                     }
                  }
                  break;

               case 2:
                  if ( key == -7 )
                  {
                     setMode( 1 );
                     popCursor();
                  }
                  else if ( key == -5 )
                  {
                     if ( hasSelectedSong() )
                     {
                        playSong( currentCategory, 0 );
                     }
                     else
                     {
                        setMode( 1 );
                        popCursor();
                     }
                  }
                  break;
            }
         }

         // The pending key is consumed even when no branch acted on it.
         pendingKey = 0;
      }

      // Example: with holdFrames 3, keyHoldTicks is compared as 0, 1, 2, 3 and 4, so the key
      // becomes repeatKey on the fifth update it is held. keyHoldTicks is not reset here.
      if ( heldKey != 0 )
      {
         // a key held long enough becomes a repeating key
         if ( keyHoldTicks++ > Config.holdFrames )
         {
            repeatKey = heldKey;
            heldKey = 0;
         }
      }
      else
      {
         // A release skips one repeat tick and clears itself. update never clears repeatKey; in
         // this class only resetState does.
         if ( releasedKey != 0 )
         {
            releasedKey = 0;
         }
         else if ( repeatKey != 0 )
         {
            int key = repeatKey;

            // Repeats move the popup or the browser only with -1 and -2; other keys do nothing
            // there.
            if ( Config.popupShown )
            {
               if ( key == -1 )
               {
                  popupMenu.moveUp();
               }
               else if ( key == -2 )
               {
                  popupMenu.moveDown();
               }
            }
            else if ( Config.browserShown )
            {
               if ( key == -1 )
               {
                  pathBrowser.list.moveUp();
               }
               else if ( key == -2 )
               {
                  pathBrowser.list.moveDown();
               }
            }
            else if ( key == -1 )
            {
               if ( Config.optionMenu.active )
               {
                  Config.optionMenu.moveUp();
               }
               else
               {
                  // Holding an arrow in a song list shows the scrolling hint once, until a release
                  // rearms it through lastReleasedKey.
                  if ( mode == 2 || inGroupView || inCollectionView || inSubView )
                  {
                     autoRepeat = true;
                     repeatCounter = 0;
                     if ( !hintShown )
                     {
                        hintShown = true;
                        Notifier.show( Config.songTitles[12] );
                     }
                  }

                  itemList.selectPrevious();
               }
            }
            else if ( key == -2 )
            {
               if ( Config.optionMenu.active )
               {
                  Config.optionMenu.moveDown();
               }
               else
               {
                  if ( mode == 2 || inGroupView || inCollectionView || inSubView )
                  {
                     autoRepeat = true;
                     repeatCounter = 0;
                     if ( !hintShown )
                     {
                        hintShown = true;
                        Notifier.show( Config.songTitles[12] );
                     }
                  }

                  itemList.selectNext();
               }
            }
            else if ( key == Canvas.KEY_NUM1 )
            {
               // Held 1 and 3 page the same way as single presses, once per update.
               if ( !Config.optionMenu.active )
               {
                  if ( mode == 2 || inGroupView || inCollectionView || inSubView )
                  {
                     int halfVisible = itemList.visibleCount >> 1;
                     int index = itemList.getSelectedIndex();
                     if ( index > halfVisible )
                     {
                        if ( index >= itemList.items.size() - halfVisible )
                        {
                           index = itemList.items.size() - halfVisible - 1;
                        }

                        int maxIndex = Math.max( halfVisible, index - itemList.visibleCount );
                        itemList.setSelectedIndex( maxIndex );
                        autoRepeat = true;
                        repeatCounter = 0;
                     }
                  }
               }
            }
            else if ( key == Canvas.KEY_NUM3 )
            {
               if ( !Config.optionMenu.active )
               {
                  if ( mode == 2 || inGroupView || inCollectionView || inSubView )
                  {
                     int halfVisible = itemList.visibleCount >> 1;
                     int index = itemList.getSelectedIndex();
                     if ( index < itemList.items.size() - halfVisible - 1 )
                     {
                        if ( index < halfVisible )
                        {
                           index = halfVisible;
                        }

                        int minIndex = Math.min( itemList.items.size() - halfVisible - 1, index + itemList.visibleCount );
                        itemList.setSelectedIndex( minIndex );
                        autoRepeat = true;
                        repeatCounter = 0;
                     }
                  }
               }
            }
         }
      }

      // The slide animation runs to completion inside this call, repainting synchronously every
      // step. Each step moves limit / Config.slideSteps, so the loop takes about slideSteps steps;
      // a slideSteps of 0 would divide by zero, and a step of 0 would never end the loop.
      while ( scrolling )
      {
         // The step uses integer division. A height of 120 with slideSteps 6 gives steps of 20,
         // reaching 120 after six repaints. A height of 100 with 6 steps gives 16 and takes seven
         // repaints, with the offset clamped to 100.
         int limit = Resources.slideBuffer.height;
         
         if ( scrollForward ) 
         {
            scrollOffset += limit / Config.slideSteps;
            if ( scrollOffset >= limit )
            {
               Config.redrawBackground = true;
               scrolling = false;
               scrollOffset = limit;
            }
         }
         else
         {
            scrollOffset -= limit / Config.slideSteps;
            if ( scrollOffset <= -limit )
            {
               Config.redrawBackground = true;
               scrolling = false;
               scrollOffset = -limit;
            }
         }
         
         Config.repaintNeeded = true;
         KuGouPlayer.controller.repaint();
         KuGouPlayer.controller.serviceRepaints();
      }

      // The slide has always finished by this point, so the snapshot taken by startScroll is
      // cleared and released.
      if ( backupList != null )
      {
         backupList.clearItems();
         backupList = null;
      }

      // autoRepeat ages out after five updates with no press or page jump, and then the counters
      // start again from zero. Example: single presses on updates 1, 3, 5, 7, 9 and 11 keep the
      // window open and reach six presses.
      if ( autoRepeat )
      {
         repeatCounter++;
         if ( repeatCounter > 4 )
         {
            autoRepeat = false;
            scrollPresses = 0;
            repeatCounter = 0;
         }
      }

      // Six scroll presses in short succession, each counted by scrollPresses, trigger the scrolling
      // hint once and restart the count.
      if ( scrollPresses >= 6 )
      {
         Notifier.show( Config.songTitles[12] );
         autoRepeat = true;
         scrollPresses = 0;
         repeatCounter = 0;
      }
   }

   /**
    * Plays or toggles the song on the selected row for a list whose source is category plus
    * sourceMode; the row minus one is the song's index in that source. If the list is already the
    * player's source, the selected song toggles when it is the current track and otherwise starts
    * by index. From another list, the current track only toggles while it is playing; any other
    * case switches the model's source first and then plays.
    */
   private void playSong( String category, int sourceMode )
   {
      Id3Tag current = model.currentTrack;

      if ( isCurrentSong( category, sourceMode ) )
      {
         if ( current != null && current.equals( getSongAt( itemList.getSelectedIndex() - 1 ) ) )
         {
            model.togglePlay();
         }
         else
         {
            model.playSong( itemList.getSelectedIndex() - 1 );
         }
      }
      else if ( current != null && current.equals( getSongAt( itemList.getSelectedIndex() - 1 ) ) && model.isPlaying() )
      {
         model.togglePlay();
      }
      else
      {
         model.selectSource( category, sourceMode );
         model.playSong( itemList.getSelectedIndex() - 1 );
      }
   }

   /**
    * Switching to the present mode does nothing: no reload and no slide. loadMode runs before mode
    * is updated, because it compares the old mode with the new one to choose the slide direction.
    */
   public final void setMode( int newMode )
   {
      if ( newMode == mode )
      {
         return;
      }

      loadMode( newMode );
      mode = newMode;
      Config.repaintNeeded = true;
   }

   /**
    * Rebuilds the current mode in place. loadMode then sees mode equal to newMode, so modes 3, 4
    * and 5 slide according to their drill-down flag, and modes 1, 2, 6 and 7 do not slide.
    */
   public final void refreshList()
   {
      loadMode( mode );
   }

   /**
    * Makes this controller the option menu's listener, sets the menu items, starts a slide and
    * refills itemList for newMode. It then puts the cursor on the playing song when the list is
    * the player's source. Slides run with forward false when moving from the top menu into a list
    * or into a group, and with forward true when going back.
    */
   private void loadMode( int newMode )
   {
      Config.optionMenu.listener = this;
      showHint( newMode );

      switch ( newMode )
      {
         case 2:
            if ( mode != 2 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
         case 3:
            if ( mode != 3 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            else
            {
               if ( inGroupView )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
         case 5:
            if ( mode != 5 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            else
            {
               if ( inSubView )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
         case 1:
            // Coming from mode 0, the state before any list was shown, or re-showing the top menu
            // does not slide.
            if ( mode != 0 && mode != 1 )
            {
               startScroll( true );
            }
            break;
         case 4:
            if ( mode != 4 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            else
            {
               if ( inCollectionView )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
         case 6:
            if ( mode != 6 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
         case 7:
            if ( mode != 7 )
            {
               if ( mode == 1 )
               {
                  startScroll( false );
               }
               else
               {
                  startScroll( true );
               }
            }
            break;
      }

      itemList.showIndex = false;

      // sourceMode is the number playSong and isCurrentSong use for each list: 0 all tracks, 1
      // artists, 2 playlists, 3 folders, 4 ringtones, 5 auditions. Mode 1 leaves it at 0 but skips
      // the cursor check below.
      int sourceMode = 0;
      switch ( newMode )
      {
         case 1:
            inGroupView = false;
            inCollectionView = false;
            inSubView = false;
            itemList.clearItems();

            // One row per modeNames entry, each subtitled from artistNames. The rows for tracks,
            // ringtones, artists and playlists get a live count, and the artist count comes from
            // rebuilding the artist map.
            for ( int i = 0; i < modeNames.length; i++ )
            {
               StringBuffer sb = new StringBuffer();
               switch ( i )
               {
                  case 0:
                     sb.append( Config.artistNames[4] );
                     sb.append( Config.trackCount );
                     sb.append( Config.artistNames[5] );
                     break;
                  case 1:
                     sb.append( Config.artistNames[4] );
                     sb.append( Config.ringtoneCount );
                     sb.append( Config.artistNames[5] );
                     break;
                  case 2:
                     int artistCount = model.buildArtistMap().size();
                     sb.append( Config.artistNames[4] );
                     sb.append( artistCount );
                     sb.append( Config.artistNames[6] );
                     break;
                  case 3:
                     sb.append( Config.artistNames[4] );
                     sb.append( Config.playlistCount );
                     sb.append( Config.artistNames[7] );
                     break;
                  case 4:
                     sb.append( Config.artistNames[8] );
                     break;
                  case 5:
                     sb.append( Config.artistNames[9] );
               }

               itemList.addItem( new ListItem( modeNames[i], sb.toString(), null, null, null, null, null, null ) );
            }
            break;
         case 2:
            sourceMode = 0;
            currentCategory = "allmusic*";
            fillList( model.trackList, itemList );
            addBackEntry();
            break;
         case 3:
            sourceMode = 1;
            // At artist level, keys is a temporary sorted vector from sortedKeys and is emptied
            // after use. Inside a group, keys is the map's own song vector, which is why it is
            // left alone: emptying it would clear that artist's songs in the map.
            Hashtable artistMap = model.buildArtistMap();
            Vector keys;
            if ( inGroupView )
            {
               System.out.println( currentCategory );
               keys = ( Vector )artistMap.get( currentCategory );
               fillList( keys, itemList );
            }
            else
            {
               itemList.clearItems();
               keys = TextUtil.sortedKeys( artistMap );
               boolean foundPending = false;
               int pendingSize = 0;
               int keyCount = keys.size();

               for ( int i = 0; i < keyCount; i++ )
               {
                  String key = ( String )keys.elementAt( i );
                  Vector songs = ( Vector )artistMap.get( key );
                  int size = songs.size();

                  // the pending entry is always listed last
                  if ( key.equals( Config.unknownArtist ) )
                  {
                     foundPending = true;
                     pendingSize = size;
                  }
                  else
                  {
                     // Each group row is subtitled artistNames[4], a colon, the song count and
                     // artistNames[5]; for 12 songs the middle reads ":12".
                     itemList.addItem( new ListItem( key, new StringBuffer().append( Config.artistNames[4] ).append( ":" ).append( size ).append( Config.artistNames[5] ).toString(), null, null, null, null, null, null ) );
                  }
               }

               if ( foundPending )
               {
                  itemList.addItem( new ListItem( Config.unknownArtist, new StringBuffer().append( Config.artistNames[4] ).append( ":" ).append( pendingSize ).append( Config.artistNames[5] ).toString(), null, null, null, null, null, null ) );
               }
            }

            addBackEntry();
            if ( !inGroupView )
            {
               keys.removeAllElements();
            }
            break;
         case 4:
            sourceMode = 2;
            Hashtable playlists = model.playlists;
            Vector values;
            if ( inCollectionView )
            {
               values = ( Vector )playlists.get( currentCategory );
               fillList( values, itemList );
            }
            else
            {
               itemList.clearItems();
               // Playlist rows show getFileTitle of the key and pass the full key as the third
               // ListItem argument. A final row titled artistNames[0] follows, with no key; update
               // turns a select on it into the name form.
               values = TextUtil.sortedKeys( playlists );
               int keyCount = values.size();

               for ( int i = 0; i < keyCount; i++ )
               {
                  String key = ( String )values.elementAt( i );
                  Vector songs = ( Vector )playlists.get( key );
                  int size = songs.size();
                  itemList.addItem( new ListItem( TextUtil.getFileTitle( key ), new StringBuffer().append( Config.artistNames[4] ).append( ":" ).append( size ).append( Config.artistNames[5] ).toString(), key, null, null, null, null, null ) );
               }

               itemList.addItem( new ListItem( Config.artistNames[0], null, null, null, null, null, null, null ) );
            }

            addBackEntry();
            // Same rule as the artist index: only the temporary sorted key vector is emptied,
            // never a playlist's own vector.
            if ( !inCollectionView )
            {
               values.removeAllElements();
            }
            break;
         case 5:
            sourceMode = 3;
            Hashtable folderMap = model.buildFolderMap();
            Vector folderKeys;
            if ( inSubView )
            {
               folderKeys = ( Vector )folderMap.get( currentCategory );
               fillList( folderKeys, itemList );
            }
            else
            {
               // Folder rows use the folder key as their title, with the same count subtitle as
               // artist rows.
               itemList.clearItems();
               folderKeys = TextUtil.sortedKeys( folderMap );
               int folderKeyCount = folderKeys.size();

               for ( int i = 0; i < folderKeyCount; i++ )
               {
                  String key = ( String )folderKeys.elementAt( i );
                  Vector songs = ( Vector )folderMap.get( key );
                  int size = songs.size();
                  itemList.addItem( new ListItem( key, new StringBuffer().append( Config.artistNames[4] ).append( ":" ).append( size ).append( Config.artistNames[5] ).toString(), null, null, null, null, null, null ) );
               }
            }

            addBackEntry();
            if ( !inSubView )
            {
               folderKeys.removeAllElements();
            }
            break;
         case 6:
            sourceMode = 4;
            currentCategory = "rings*";
            fillList( model.ringtones, itemList );
            addBackEntry();
            break;
         case 7:
            sourceMode = 5;
            currentCategory = "auditions*";
            fillList( model.auditionList, itemList );
            addBackEntry();
            break;
      }

      // When this list is the player's current source, the cursor goes to the playing song's row,
      // one past its index and never above row 1. Example: selectedTrackIndex 4 selects row 5, and
      // -1 selects row 1.
      if ( newMode != 1 && isCurrentSong( currentCategory, sourceMode ) )
      {
         itemList.setSelectedIndex( Math.max( 1, model.selectedTrackIndex + 1 ) );
      }

      // Requests a collection after the old rows and temporary key vectors are dropped.
      System.gc();
   }

   /**
    * Replaces targetList's rows with one per Id3Tag, titled by file name and carrying the file
    * path, then turns on showIndex.
    */
   private static void fillList( Vector songs, ItemList targetList )
   {
      targetList.clearItems();
      if ( songs != null )
      {
         int count = songs.size();
         System.out.println( "listNums:" + count );

         for ( int i = 0; i < count; i++ )
         {
            Id3Tag info = ( Id3Tag )songs.elementAt( i );
            // Each subtitle is the formatted length followed by the uppercased extension. A null
            // vector leaves the list empty but still in subtitle mode.
            String subtitle = new StringBuffer().append( TextUtil.formatTime( info.length, 1 ) ).append( ' ' ).append( info.extension.toUpperCase() ).toString();
            targetList.addItem( new ListItem( info.fileName, subtitle, info.filePath, null, null, null, null, null ) );
         }
      }
      else
      {
         System.out.println( "v==null" );
      }

      targetList.showIndex = true;
   }

   /**
    * Receives option-menu results. Key state is reset first so the confirming key does not reach
    * the list. Only the "into" action runs a command, chosen by the entry's typeIndex; indices
    * this switch does not list go to ImageLabel.handleCommand with the model. Song commands read
    * the song at the selected row minus one through getSongAt.
    */
   public final void onResult( String action, MenuEntry listItem )
   {
      resetState();

      if ( action.equals( "backto root" ) )
      {
         return;
      }
      
      if ( action.equals( "toggle mark" ) )
      {
         ImageLabel.toggleSelection( listItem );
         return;
      }

      if ( action.equals( "into" ) )
      {
         switch ( listItem.typeIndex )
         {
            case 7:
               Id3Tag detail = getSongAt( itemList.getSelectedIndex() - 1 );
               TrackInfoLoader.ensureInfoLoaded( detail );
               // For the playing song the live duration is shown, and for other songs the stored
               // length.
               if ( model.currentTrack == detail )
               {
                  Config.lyrics.load( detail, model.getDuration(), Config.lyricType, 1 );
               }
               else
               {
                  Config.lyrics.load( detail, detail.length, Config.lyricType, 2 );
               }
               break;
            case 33:
               Config.optionMenu.setActive( false );
               // The popup lists each playlist by display title along with its full key, in the
               // order the Hashtable enumerates them, then adds one last row that update treats as
               // the entry opening the name form.
               popupMenu = new ListMenu( Config.artistNames[13], 3 );

               Enumeration keys = model.playlists.keys();
               while ( keys.hasMoreElements() )
               {
                  String collectionName = ( String )keys.nextElement();
                  popupMenu.addItem( TextUtil.getFileTitle( collectionName ), collectionName, null );
               }

               popupMenu.addItem( Config.artistNames[14], null, null );
               popupMenu.scrollable = true;
               Config.popupShown = true;
               Config.repaintNeeded = true;
               break;
            case 28:
               Config.optionMenu.setActive( false );
               // Opens the folder browser with title index 3 at browserState 1, with the dialog
               // offset set to the frame height less 20 pixels.
               Config.browserShown = true;
               Config.repaintNeeded = true;
               pathBrowser = new PathBrowser( Config.artistNames[3] );
               pathBrowser.titleIndex = 3;
               Notifier.show( Config.songTitles[13] );
               Config.dialogOffset = Resources.dialogFrame.height - 20;
               Config.browserState = 1;
               break;
            case 34:
               resetState();
               Config.optionMenu.setActive( false );
               KuGouPlayer.controller.showInputForm( Config.artistNames[1], null );
               break;
            case 40:
               if ( !Config.isConnected )
               {
                  Config.dialogs.showDialog( 6 );
               }
               else
               {
                  Id3Tag songToName = getSongAt( itemList.getSelectedIndex() - 1 );
                  resetState();
                  MainCanvas promptCanvas = KuGouPlayer.controller;
                  if ( songToName != null )
                  {
                     promptCanvas.form = new Form( Config.artistNames[10] );
                     // The field is at least 30 characters wide and grows to fit a longer name: a
                     // 42-character file name gives 42. RenameListener gets the canvas, the field
                     // and the song to act on the form's OK and BACK commands.
                     int nameWidth = songToName.fileName != null && songToName.fileName.length() >= 30 ? songToName.fileName.length() : 30;
                     TextField nameField = new TextField( Config.artistNames[51], songToName.fileName, nameWidth, TextField.ANY );
                     promptCanvas.form.addCommand( new Command( Config.artistNames[17], Command.OK, 0 ) );
                     promptCanvas.form.addCommand( new Command( Config.artistNames[53], Command.BACK, 0 ) );
                     promptCanvas.form.setCommandListener( new RenameListener( promptCanvas, nameField, songToName ) );
                     promptCanvas.form.append( nameField );
                     promptCanvas.resetKeys();
                     KuGouPlayer.display.setCurrent( promptCanvas.form );
                  }
               }
               break;
            case 38:
               Config.optionMenu.setActive( false );
               // After reordering, ResetPlaybackTask runs on its own thread under progress box 3
               // while the list is rebuilt in the new order.
               model.sortByArtist();
               Config.progressBox = 3;
               new Thread( new ResetPlaybackTask( this ) ).start();
               refreshList();
               break;
            case 39:
               Config.optionMenu.setActive( false );
               model.sortByTitle();
               Config.progressBox = 3;
               new Thread( new ResetPlaybackTask( this ) ).start();
               refreshList();
               break;
            case 48:
               // Same removal as key -8 in update, except that auditions here go through
               // removeAudition.
               Id3Tag removeTarget = getSongAt( itemList.getSelectedIndex() - 1 );
               Config.optionMenu.setActive( false );
               if ( model.currentTrack == removeTarget )
               {
                  Config.lyrics.reset();
                  Config.photoLoader.reset();
                  Config.lyrics.setActive( false );
                  Config.photoLoader.clearPhoto( true );
               }

               if ( currentCategory == "rings*" )
               {
                  model.removeRingtone( removeTarget );
                  itemList.removeItem( itemList.getSelectedIndex() );
               }
               else if ( currentCategory == "auditions*" )
               {
                  model.removeAudition( removeTarget );
                  itemList.removeItem( itemList.getSelectedIndex() );
               }
               else
               {
                  model.removeSong( removeTarget );
                  itemList.removeItem( itemList.getSelectedIndex() );
                  if ( mode == 3 )
                  {
                     model.buildArtistMap();
                  }
                  else if ( mode == 5 )
                  {
                     model.buildFolderMap();
                  }
               }

               if ( itemList.items.size() <= 1 )
               {
                  if ( mode == 3 )
                  {
                     inGroupView = false;
                  }
                  else if ( mode == 5 )
                  {
                     inSubView = false;
                  }

                  refreshList();
               }

               Config.redrawBackground = true;
               Config.dialogs.show( new ColorTextPanel( Config.artistNames[15], removeTarget.fileName + "\n" + Config.artistNames[19], Config.artistNames[17], null, Resources.dialogLayout[0] ) );
               break;
            case 22:
               Config.optionMenu.setActive( false );
               Id3Tag editTarget = getSongAt( itemList.getSelectedIndex() - 1 );
               // The form edits a fresh tag built from the file path, keeping the original's
               // length. The original receives only the loaded title and artist as cached values,
               // and InfoEditListener gets both tags.
               Id3Tag copy = new Id3Tag( editTarget.filePath );
               copy.length = editTarget.length;

               wasPlaying = false;
               // The song being edited is paused first if it is the one playing, and wasPlaying
               // records whether it was playing.
               if ( model.currentTrack != null && copy.equals( model.currentTrack ) && Config.deviceType != 1 )
               {
                  wasPlaying = model.isPlaying();
                  model.pause();
               }

               TrackInfoLoader.loadTrackInfo( copy, true, false, true, false );
               editTarget.infoCached = true;
               editTarget.cachedTitle = copy.title;
               editTarget.cachedArtist = copy.artist;
               infoForm = new TrackInfoForm( "- 修改歌曲信息 -", new InfoEditListener( this, copy, editTarget ) );
               infoForm.fillFields( copy );
               infoForm.show( KuGouPlayer.display );
               break;
            case 47:
               Config.optionMenu.setActive( false );
               String title = itemList.getSelectedItem().title;
               // The song is taken straight from the playlist vector of currentCategory at the
               // selected row minus one. The dialog names the row's title and the playlist's
               // display title.
               model.removeFromPlaylist( ( Id3Tag )model.getPlaylist( currentCategory ).elementAt( itemList.getSelectedIndex() - 1 ), currentCategory );
               itemList.removeItem( itemList.getSelectedIndex() );
               Config.dialogs.show( new ColorTextPanel( Config.artistNames[15], new StringBuffer().append( title ).append( "\n" ).append( Config.artistNames[16] ).append( TextUtil.getFileTitle( currentCategory ) ).toString(), Config.artistNames[17], null, Resources.dialogLayout[0] ) );
               break;
            case 55:
               Config.optionMenu.setActive( false );
               // Hands the selected song and the model to the download form.
               Config.downloadForm.setSong( getSongAt( itemList.getSelectedIndex() - 1 ), model );
               break;
            case 93:
               Config.optionMenu.setActive( false );
               Id3Tag auditionSong = getSongAt( itemList.getSelectedIndex() - 1 );
               model.removeAudition( auditionSong );
               // The target path joins rootPath, downloadFolder, the file name, a dot and the
               // extension with no separators added; for file name a and extension mp3 it ends in
               // "a.mp3". The audition is removed from its list before the download is queued, and
               // the list is rebuilt afterwards.
               String targetPath = new StringBuffer().append( Config.rootPath ).append( Config.downloadFolder ).append( auditionSong.fileName ).append( "." ).append( auditionSong.extension ).toString();
               TextUtil.enqueueDownload( Config.downloadList, new DownloadEntry( auditionSong.filePath, targetPath, true ) );
               refreshList();
               break;
            case 15:
               resetState();
               Config.optionMenu.setActive( false );
               MainCanvas canvas = KuGouPlayer.controller;
               // The row's itemKey is the full playlist key. The field starts with its display
               // title, and RenamePlaylistListener gets both. Here the commands are attached to
               // the field, where the song rename attaches them to the form.
               String playlistName = itemList.getSelectedItem().itemKey;
               canvas.form = new Form( Config.artistNames[11] );
               String displayName = TextUtil.getFileTitle( playlistName );
               int inputWidth = displayName != null && displayName.length() >= 30 ? displayName.length() : 30;
               TextField field = new TextField( Config.artistNames[51], displayName, inputWidth, TextField.ANY );
               field.addCommand( new Command( Config.artistNames[17], Command.OK, 0 ) );
               field.addCommand( new Command( Config.artistNames[53], Command.BACK, 0 ) );
               field.setItemCommandListener( new RenamePlaylistListener( canvas, field, displayName, playlistName  ) );
               canvas.form.append( field );
               canvas.resetKeys();
               KuGouPlayer.display.setCurrent( canvas.form );
               break;
            case 45:
               Config.optionMenu.setActive( false );
               Config.browserShown = true;
               Config.repaintNeeded = true;
               // Second entry point to the folder browser, titled artistNames[20], leaving
               // titleIndex unset.
               pathBrowser = new PathBrowser( Config.artistNames[20] );
               Notifier.show( Config.songTitles[13] );
               Config.dialogOffset = Resources.dialogFrame.height - 20;
               Config.browserState = 1;
               break;
            case 16:
               Config.optionMenu.setActive( false );
               // The selected row's key is handed to DeleteFileTask on its own thread under
               // progress box 4.
               String path = itemList.getSelectedItem().itemKey;
               Config.progressBox = 4;
               new Thread( new DeleteFileTask( this, path ) ).start();
               break;
            case 11:
               Config.optionMenu.setActive( false );
               // Releases the player and clears lyrics and photo, then returns to the top menu and
               // starts StartTask on a new thread under progress box 1.
               model.releasePlayer();
               Config.lyrics.reset();
               Config.photoLoader.reset();
               Config.lyrics.setActive( false );
               Config.photoLoader.clearPhoto( true );
               Config.progressBox = 1;
               setMode( 1 );
               new Thread( new StartTask( this ) ).start();
               break;
            default:
               ImageLabel.handleCommand( listItem.typeIndex, model );
               break;
         }
      }
   }

   /**
    * Looks up a song by index in the vector behind the current mode, using currentCategory for
    * artists, folders and playlists. Callers pass the selected row minus one to skip the back row.
    * Mode 1 and unlisted modes give null.
    */
   private Id3Tag getSongAt( int index )
   {
      switch ( mode )
      {
         case 2:
            return ( Id3Tag )model.trackList.elementAt( index );
         case 3:
            return ( Id3Tag )( model.artistMap == null ? new Vector( 0 ) : ( Vector )model.artistMap.get( currentCategory ) ).elementAt( index );
         case 5:
            return ( Id3Tag )model.getFolderSongs( currentCategory ).elementAt( index );
         case 6:
            return ( Id3Tag )model.ringtones.elementAt( index );
         case 4:
            return ( Id3Tag )model.getPlaylist( currentCategory ).elementAt( index );
         case 7:
            return ( Id3Tag )model.auditionList.elementAt( index );
         default:
            return null;
      }
   }

   private boolean hasSelectedSong()
   {
      // The back row (row 0, see addBackEntry) counts as no song, so select on it leaves the view.
      return itemList.items.size() > 0 && itemList.getSelectedIndex() > 0;
   }

   /**
    * Puts the back row, with the home icon, at row 0 and selects row 1, so song lists open on
    * their first song.
    */
   private void addBackEntry()
   {
      ImageLabel icon = new ImageLabel( Resources.homeIcon );
      itemList.insertItem( new ListItem( Config.artistNames[18], null, null, null, null, null, icon, null ), 0 );
      itemList.setSelectedIndex( 1 );
   }

   /**
    * Saves a cursor row when drilling down. Past three saved rows further pushes are dropped, so a
    * pop then restores the last row that fit.
    */
   private void pushCursor( int cursorIndex )
   {
      if ( historyTop < 3 )
      {
         cursorHistory[historyTop++] = cursorIndex;
      }
   }

   /**
    * Restores the latest saved row and zeroes its slot; with nothing saved, the cursor stays where
    * it is.
    */
   private void popCursor()
   {
      if ( historyTop > 0 )
      {
         itemList.setSelectedIndex( cursorHistory[--historyTop] );
         cursorHistory[historyTop] = 0;
      }
      else
      {
         historyTop = 0;
      }
   }

   /**
    * True when the recorded source name and number in Config both match this list's. loadMode uses
    * it to place the cursor, and playSong uses it to decide whether to switch the player's source.
    */
   static boolean isCurrentSong( String category, int sourceMode )
   {
      // Config.sourceName must not be null, because equals is called on it.
      if ( Config.sourceName.equals( category ) && Config.sourceMode == sourceMode )
      {
         return true;
      }

      return false;
   }

   /**
    * Arms the slide, which update runs to completion on its next call; backupList keeps a copy of
    * the old rows while it runs, unless deviceType is 2.
    */
   private void startScroll( boolean forward )
   {
      Config.redrawBackground = true;
      // The current list is snapshotted for the slide unless deviceType is 2.
      if ( Config.deviceType != 2 )
      {
         backupList = new ItemList( itemList );
      }

      scrollOffset = 0;
      scrolling = true;
      scrollForward = forward;
   }

   /**
    * Zeroes all key and scroll-hint counters so that no pending, held or repeating key carries
    * into the next screen or menu. hintShown and lastReleasedKey are left as they are.
    */
   void resetState()
   {
      keyHoldTicks = 0;
      repeatKey = 0;
      releasedKey = 0;
      pendingKey = 0;
      heldKey = 0;
      autoRepeat = false;
      scrollPresses = 0;
      repeatCounter = 0;
   }
}
