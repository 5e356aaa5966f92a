/*
 * Keeps an ordered Vector of ListItem rows, tracks which of them fits on screen and which is
 * selected, and draws them onto an MIDP Graphics. The selection is stored as a window start
 * (topIndex) plus a cursor row inside the window (cursorOffset), and every navigation method
 * updates that pair, sets Config.repaintNeeded when the selected index changes, and resets the
 * marquee state. paint reads that pair to draw either the whole visible window or only the
 * selected row; the selected row is drawn taller, with a highlight frame, a subtitle and
 * horizontally bouncing text for strings too wide for the cell. Row metrics come from Resources,
 * which must be loaded before construction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//视觉上的列表控件，数据和界面关联起来


public final class ItemList {
    
    /**
     * Holds ListItem objects only; every read casts elements back to ListItem.
     */
    Vector items;
    
    private int areaHeight;//列表区域的总尺寸，用于计算可显示的条目个数
    
    private int cellWidth;//单元格宽度
    
    private int cellHeight;//单元格高度
    
    int visibleCount;//能显示的条目个数
    
    private int rowGap;//行间隙
    
    private int cursorOffset;//选择项在屏幕中的位置，0 <= this.cursorOffset < this.visibleCount
    
    private int topIndex;//在屏幕中位于最上方的条目在列表中的索引 this.topIndex = 当前选中条目的索引 - this.cursorOffset
    
    /**
     * The constructor replaces this default with half of visibleCount, so with 10 visible rows the
     * cursor settles on row 5 while the list scrolls.
     */
    private int scrollThreshold = 2;//开始滚屏的阀值，如果cursorOffset大于该阀值，列表向上滚动
    
    private boolean marqueeEnabled;//对于超出屏幕的字符串启用滚动
    
    /**
     * Stays 0 with marqueeEnabled false until startMarquee is called, so wide text is only centred
     * and clipped before that.
     */
    private int marqueeDelay;//开始滚动前等待的绘制次数
    
    private int marqueeStep;//每次滚动的步长
    
    private boolean marqueeForward;//滚动方向
    
    private boolean subtitleForward;//滚动方向
    
    /**
     * Counts paint calls of the selected row; scrolling starts only once it exceeds marqueeDelay,
     * and it restarts from 0 at every change of direction, giving a pause at each end.
     */
    private int marqueeTick;//延迟滚动时用的计数器
    
    private int subtitleTick;//延迟副标题滚动时用的计数器
    
    /**
     * Always 0 or negative: the text is shifted left by this many pixels, down to -(titleWidth -
     * textSpace).
     */
    private int titleOffset;//当前列表项的字符串滚动偏移量
    
    private int subtitleOffset;//当前列表项副标题滚动偏移量
    
    
    /**
     * Index 1 is drawn while the player is playing, index 0 otherwise.
     */
    private Image[] statusIcons;//播放状态图标
    
    
    /**
     * The number is drawn only when paint receives a non-null player and the row has no extras and
     * is not the current track.
     */
    boolean showIndex;//未选中的条目是否显示序号
    
    public ItemList(int height, int start, int rowGap) {
        
        // visibleCount rows of the unselected font height fit in the space below start; e.g. height
        // 200, start 20 and font height 18 give 10 rows and a scroll threshold of 5.
        this.items = new Vector();
        this.areaHeight = height;
        this.rowGap = rowGap;
        this.visibleCount = (this.areaHeight - start) / Resources.fontHeights[Resources.styles[1]];
        this.scrollThreshold = this.visibleCount / 2;
        this.cursorOffset = 0;
        this.topIndex = 0;
        // initMetrics must run after visibleCount is set from Resources and before any paint,
        // because cellWidth and cellHeight size every selected row.
        this.initMetrics();
        this.resetScrollState();
    }
    
    private void initMetrics() {
        
        // The cell size is taken from the highlight frame, so Resources.highlight must already be
        // loaded here.
        cellWidth = Resources.highlight.width;
        cellHeight = Resources.highlight.height;
        statusIcons = Resources.statusIcons;
    }
    
    public ItemList(ItemList source) {
        
        // Only the Vector is new; the same ListItem objects are shared between both lists, so
        // changing an item's fields shows in both.
        int len = source.items.size();
        this.items = new Vector(len);
        for (int i=0; i<len; i++) {
            this.items.addElement(source.items.elementAt(i));
        }
        this.areaHeight = source.areaHeight;
        this.cellWidth = source.cellWidth;
        this.cellHeight = source.cellHeight;
        this.visibleCount = source.visibleCount;
        this.scrollThreshold = source.scrollThreshold;
        this.rowGap = source.rowGap;
        this.cursorOffset = source.cursorOffset;
        this.topIndex = source.topIndex;
        this.marqueeEnabled = source.marqueeEnabled;
        this.marqueeDelay = source.marqueeDelay;
        this.marqueeStep = source.marqueeStep;
        this.showIndex = source.showIndex;
        // Marquee offsets, ticks and directions are not copied and keep their field defaults until
        // a selection change calls resetScrollState.
        this.initMetrics();
    }
    
    //在末尾添加一项
    public final void addItem(ListItem item) {
        
        this.items.addElement(item);
    }
    
    //在开头插入一项，索引参数未使用
    public final void insertItem(ListItem item, int i) {
        
        // An empty list simply receives the item at the end.
        if (0 >= this.items.size()) {
            
            this.addItem(item);
            return;
        }
        // The selected index is left unchanged, so after an insertion at the front the selection
        // points at the item that used to be one row above.
        this.items.insertElementAt(item, 0);
    }
    
    
    public final void selectNext() {
        
        if (this.items.size() <= 0) {
            return;
        }
        int lastSelectedIndex = this.getSelectedIndex();
        // The cursor moves down until it reaches scrollThreshold, then the window scrolls while
        // the cursor stays put, until the window's end reaches the list's end. With 30 items, 10
        // visible and threshold 5, the cursor goes 0 to 5, topIndex goes 0 to 20, then the cursor
        // goes 6 to 9, selecting item 29.
        if (this.cursorOffset < this.scrollThreshold || this.topIndex + this.visibleCount >= this.items.size()) {
            
            this.cursorOffset++;
        } else {
            this.topIndex++;
        }
        // Stepping past the last item wraps to the first: from topIndex 20 and cursor 9 the next
        // call gives 30 >= 30, so both become 0.
        if (this.topIndex + this.cursorOffset >= this.items.size()) {
            
            this.topIndex = this.cursorOffset = 0;//选择第一个项
        }
        // With a single item the wrap returns to index 0, so nothing is marked for repaint.
        if (lastSelectedIndex != this.getSelectedIndex()) {
            Config.repaintNeeded = true;
        }
        this.resetScrollState();
    }
    
    public final void selectPrevious() {

        if (this.items.size() <= 0) {
            return;
        }
        int lastSelectedIndex = this.getSelectedIndex();
        // Mirrors selectNext: while the cursor is at or above the threshold and rows are hidden
        // above, the window scrolls up instead of moving the cursor.
        if (this.cursorOffset <= this.scrollThreshold) {
            if (this.topIndex > 0) {
                this.topIndex--;
            } else {
                this.cursorOffset--;
            }
        } else {
            this.cursorOffset--;
        }
        // Stepping above the first item wraps to the last: with 30 items and 10 visible the cursor
        // becomes 9 and topIndex 20, selecting 29; with 3 items it gives cursor 2 and topIndex 0.
        if (this.cursorOffset < 0) {
            
            this.cursorOffset = Math.min(this.visibleCount, this.items.size()) - 1;
            this.topIndex = this.items.size() - this.cursorOffset - 1;
        }
        if (lastSelectedIndex != this.getSelectedIndex()) {
            Config.repaintNeeded = true;
        }
        this.resetScrollState();
    }
        
    //参数未使用，延迟和步长为固定值
    public final void startMarquee(int speed, int step) {
        
        // Both arguments are ignored; the marquee waits 10 paints, then moves 2 pixels per paint.
        this.marqueeDelay = 10;
        this.marqueeStep = 2;
        this.marqueeEnabled = true;
    }
    
    public final int getSelectedIndex() {

        // Valid only while topIndex + cursorOffset stays below items.size(), which every
        // navigation method keeps for a non-empty list.
        return this.topIndex + this.cursorOffset;
    }
    
    public final void setSelectedIndex(int index) {

        if (index < 0 || index >= this.items.size()) {
            return;
        }
        //调整滚动位置，使此项可见
        if (index > this.scrollThreshold && this.items.size() > this.visibleCount) {
            
            // Near the end the window is pinned to the list's end: with 30 items, 10 visible and
            // threshold 5, index 27 gives topIndex 20 and cursor 7.
            if (index >= this.items.size() - this.scrollThreshold) {
                
                this.topIndex = this.items.size() - this.visibleCount;
                this.cursorOffset = index - this.topIndex;
            } else {
                // In the middle the cursor sits on the threshold row: index 12 gives cursor 5 and
                // topIndex 7.
                this.cursorOffset = this.scrollThreshold;
                this.topIndex = index - this.cursorOffset;
            }
        } else {
            // Short lists and indexes up to the threshold need no scrolling, so the cursor equals
            // the index.
            this.topIndex = 0;
            this.cursorOffset = index;
        }
        // Unlike the step methods, a valid call always requests a repaint, even when the index is
        // unchanged.
        Config.repaintNeeded = true;
        this.resetScrollState();
    }
    
    public final ListItem getSelectedItem() {
        
        // Returns null for an empty list, so callers must check before using the result.
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (ListItem)this.items.elementAt(this.getSelectedIndex());
    }

    public final void removeItem(int index) {
        
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        // topIndex and cursorOffset are not adjusted, so removing an item before the selection
        // moves the selection onto the following item.
        this.items.removeElementAt(index);
        // When the selected index now lies past the end (the last row was selected), the
        // selection steps back by one.
        if (this.getSelectedIndex() >= this.items.size()) {
            
            this.selectPrevious();
        }
        this.resetScrollState();
    }
    
    public final void clearItems() {

        // Returns the window and cursor to the top so a later fill starts with the first row
        // selected.
        this.items.removeAllElements();
        this.topIndex = 0;
        this.cursorOffset = 0;
        this.resetScrollState();
    }
    
    //临时变量，去掉以免频繁创建对象
    private ListItem currentItem = null;
    
    /**
     * These fields hold the current row's values during paint; they are only written and read
     * inside the paintLock block.
     */
    private String title = null;//标题
        
    private String subtitle = null;//副标题
        
    private String itemKey = null;//项的键,唯一标识此项
        
    private Image icon = null;//图标
    
    private ImageLabel leftAccessory = null;//选中时显示在左侧的图标
    
    private ImageLabel rightAccessory = null;
    
    private ImageLabel leftExtra = null;
    
    private ImageLabel rightExtra = null;
    
    private String indexLabel = null;
    
    /**
     * @param paintAll true 绘制所有条目 false 绘制选中的条目
     */
    //参数 player 为正在播放的播放器，可以为null
    public final void paint(Graphics g, int x, int y, int totalWidth, int totalHeight, boolean paintAll, PlaylistPlayer player) {
        

        // Only paint takes this lock, so the shared per-row fields are not overwritten by two
        // paints at once.
        synchronized (this.paintLock) {
            

            // Clip, colour and font are saved here and restored after the loop, so the caller's
            // Graphics state is unchanged.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int color = g.getColor();
            Font font = g.getFont();
            g.setClip(x, y, totalWidth, totalHeight);
            int yy = y;
            int drawIndex, drawCount;
            if (paintAll) {
                
                // One row more than visibleCount is drawn so a row partly below the area still
                // shows; the clip cuts it off at the bottom.
                drawIndex = this.topIndex;
                drawCount = Math.min(this.visibleCount + this.topIndex + 1, this.items.size());
                drawIndex = Math.min(drawIndex, drawCount);
            } else {

                // Only the selected row is drawn, to repaint the marquee without redrawing the
                // whole list.
                drawCount = Math.min(this.getSelectedIndex() + 1, this.items.size());
                drawIndex = Math.min(this.getSelectedIndex(), drawCount);
                // Rows above the selection are always unselected rows, so their pitch is the
                // unselected font height plus rowGap: with height 18, gap 2 and the selection 3
                // rows below topIndex, yy moves down 60 pixels.
                yy += (drawIndex - this.topIndex) * (Resources.fontHeights[Resources.styles[1]] + this.rowGap);
            }
            for (int i = drawIndex; i < drawCount; i++) {
                

                currentItem = (ListItem)this.items.elementAt(i);
                this.title = currentItem.title;
                this.subtitle = currentItem.subtitle;
                this.itemKey = currentItem.itemKey;
                this.icon = currentItem.icon;
                this.leftAccessory = currentItem.leftAccessory;
                this.rightAccessory = currentItem.rightAccessory;
                this.leftExtra = currentItem.leftExtra;
                this.rightExtra = currentItem.rightExtra;
                // The index is zero-based and padded to two digits, so row 7 shows "07." and row
                // 12 shows "12.".
                indexLabel = i < 10 ? "0" + i : "" + i;
                indexLabel += ".";
                // The clip is reset to the list area and then narrowed to this row's cell, so
                // nothing spills into neighbouring rows.
                g.setClip(x, y, totalWidth, totalHeight);
                g.clipRect(x, yy, this.cellWidth, this.cellHeight);
                //绘制选中行，只有选中行时才显示两行，没选中的时候只显示一行，一行的内容是title
                //如果本条目是选中的
                if (i == this.getSelectedIndex()) {
                    // Content is inset 10 pixels on both sides of the highlight frame; accessories
                    // and the icon then narrow the text column from the left and right.
                    int xx = x + 10;
                    int rightX = x + this.cellWidth - 10;
                    if (Resources.highlight != null) {
                        TextUtil.drawFrame(Resources.highlight, x, yy, g);
                    }
                    if (this.leftAccessory != null) {
                        this.leftAccessory.paint(g, xx, yy + (this.cellHeight - this.leftAccessory.height) / 2);
                        xx += this.leftAccessory.width;
                    }
                    if (this.rightAccessory != null) {
                        rightX -= this.rightAccessory.width;
                        this.rightAccessory.paint(g, rightX, yy + (this.cellHeight - this.rightAccessory.height) / 2);
                    }
                    if (this.icon != null) {
                        g.drawImage(this.icon, xx, yy + (this.cellHeight - this.icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        xx += this.icon.getWidth();
                    }
                    Font rowFont = Resources.fonts[Resources.styles[0]];
                    int rowColor = Resources.styles[3];
                    int lineHeight = Resources.fontHeights[Resources.styles[0]];
                    g.setFont(rowFont);
                    g.setColor(rowColor);
                    int textSpace = rightX - xx, textY, lineGap;
                    // Two text lines and three equal gaps share the cell height: with cellHeight
                    // 50 and lineHeight 14 the gap is (50 - 28) / 3 = 7, the title starts at yy +
                    // 8 and the subtitle at yy + 29.
                    textY = (this.cellHeight - (lineHeight << 1)) / 3;
                    lineGap = textY;
                    textY += yy + 1;
                    if (this.subtitle == null) {
                        // With no subtitle the title is centred vertically instead: (50 - 14) / 2
                        // puts it at yy + 18.
                        textY = yy + (this.cellHeight - lineHeight) / 2;
                    }
                    // The playing marker is clipped only to the list area, not to the text column.
                    g.setClip(x, y, totalWidth, totalHeight);
                    //绘制正在播放标记
                    if (player != null) {
                        
                        if (player.currentTrack!= null ) {
                      
                            // The row is matched to the player's track by itemKey, which must not
                            // be null when the player has a current track.
                            if (this.itemKey.equals(player.currentTrack.filePath)) {
                                
                                if (player.isPlaying()) {
                                    // The marker sits at the start of the second line, centred on
                                    // its height; the shift applies after the subtraction, halving
                                    // the difference between line and icon heights.
                                    g.drawImage(statusIcons[1], xx + 2, textY + (lineGap + lineHeight) + (lineHeight - statusIcons[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(statusIcons[0], xx + 2, textY + (lineGap + lineHeight) + (lineHeight - statusIcons[1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }

                    g.clipRect(xx, yy, textSpace, this.cellHeight);
                    if (this.title != null) {
                        

                        g.setClip(x, y, totalWidth, totalHeight);
                        g.setColor(rowColor);
                        g.clipRect(xx, yy, textSpace, this.cellHeight);
                        // The 4 extra pixels leave a margin after the text so the last character
                        // is not clipped against the right edge.
                        int titleWidth = rowFont.stringWidth(this.title) + 4;
                        //歌名已经超出预留宽度
                        if (this.marqueeEnabled && i == this.getSelectedIndex() && titleWidth > textSpace) {
                            
                            // Example: titleWidth 150 and textSpace 100 allow offsets down to -50,
                            // so after the delay the title moves left 2 pixels per paint for 25
                            // paints, pauses, moves back to 0 and pauses again.
                            if (this.marqueeTick++ > this.marqueeDelay) {
                                if (this.marqueeForward) {
                                    
                                    this.titleOffset -= this.marqueeStep;
                                    //已经滚到了左边, 改变方向
                                    if (-this.titleOffset >= titleWidth - textSpace) {
                                    
                                        this.titleOffset = -(titleWidth - textSpace);
                                        this.marqueeForward = !this.marqueeForward;
                                        this.marqueeTick = 0;
                                    }
                                } else {
                                    
                                    this.titleOffset += this.marqueeStep;
                                    //已经滚到了右边, 改变方向
                                    if (this.titleOffset >= 0) {
                                    
                                        this.titleOffset = 0;
                                        this.marqueeForward = !this.marqueeForward;
                                        this.marqueeTick = 0;
                                    }
                                }
                            }
                            g.drawString(this.title, xx + 2 + this.titleOffset, textY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Text that fits, or any text while the marquee is off, is centred in
                            // the text column; bottom anchoring at textY + lineHeight puts its top
                            // at textY.
                            g.drawString(this.title, xx + 2 + textSpace / 2, textY + lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                    // The subtitle line starts one line height and one gap below the title line.
                    textY += (lineHeight + lineGap);//高度，第二标题的y坐标
                    if (this.subtitle != null) {
                        
                        g.setClip(x, y, totalWidth, totalHeight);
                        g.clipRect(xx, yy, textSpace, this.cellHeight);
                        g.setColor(Resources.styles[4]);
                        // The subtitle has its own tick, offset and direction, so title and
                        // subtitle bounce on separate cycles; its width has no 4-pixel margin.
                        int subtitleWidth = rowFont.stringWidth(this.subtitle);
                        if (this.marqueeEnabled && i == this.getSelectedIndex() && subtitleWidth > textSpace) {
                            
                            if (this.subtitleTick++ > this.marqueeDelay) {
                                
                                if (this.subtitleForward) {
                                    
                                    this.subtitleOffset -= this.marqueeStep;
                                    if (-this.subtitleOffset >= subtitleWidth - textSpace) {
                                        
                                        this.subtitleOffset = -(subtitleWidth - textSpace);
                                        this.subtitleForward = !this.subtitleForward;
                                        this.subtitleTick = 0;
                                    }
                                } else {
                                    this.subtitleOffset += this.marqueeStep;
                                    if (this.subtitleOffset >= 0) {
                                        
                                        this.subtitleOffset = 0;
                                        this.subtitleForward = !this.subtitleForward;
                                        this.subtitleTick = 0;
                                    }
                                }
                            }
                            g.drawString(this.subtitle, xx + 2 + this.subtitleOffset, textY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(this.subtitle, xx + 2 + textSpace / 2, textY + lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                    // The selected row takes a full cell height, while the other rows advance by
                    // only a font line.
                    yy += (this.cellHeight + this.rowGap);
                } else {
                    Font rowFont = Resources.fonts[Resources.styles[1]];
                    int rowColor = Resources.styles[2];
                    g.setFont(rowFont);
                    int lineHeight = Resources.fontHeights[Resources.styles[1]];
                    int xx = x + 10;
                    // Unselected rows are clipped to one text line, 20 pixels narrower than the
                    // cell.
                    g.clipRect(xx, yy, this.cellWidth - 20, lineHeight);
                    //绘制额外属性
                    extras:
                    if (this.leftExtra != null || this.rightExtra != null) {
                        
                        if (this.leftExtra != null) {
                            
                            // Extras are centred within the line height plus the row gap; the left
                            // extra pushes the title 10 pixels past its width.
                            this.leftExtra.paint(g, xx, yy + (lineHeight + this.rowGap - this.leftExtra.height) / 2);
                            xx += this.leftExtra.width + 10;
                        }
                        if (this.rightExtra != null) {
                            // The right extra is pinned 10 pixels from the cell's right edge and
                            // the clip is narrowed so the title stops at its left side.
                            int xOffset = this.cellWidth - this.rightExtra.width - 10;
                            this.rightExtra.paint(g, x + xOffset, yy + (lineHeight + this.rowGap - this.rightExtra.height) / 2);
                            g.clipRect(xx, yy, x + xOffset - xx, lineHeight);
                        }
                    } else {
                        //绘制正在播放标记
                        if (player != null) {
                            
                            if (player.currentTrack != null) {
                          
                                if (this.itemKey.equals(player.currentTrack.filePath)) {
                                    
                                    if (player.isPlaying()) {
                                        
                                        g.drawImage(statusIcons[1], xx + 2, yy + (lineHeight - statusIcons[1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                        xx += statusIcons[1].getWidth() + 14;
                                    } else {
                                        
                                        g.drawImage(statusIcons[0], xx + 2, yy + (lineHeight - statusIcons[0].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                        xx += statusIcons[0].getWidth() + 14;
                                    }
                                    // Leaving the labelled block skips the index number, so the
                                    // current track shows the status icon in its place.
                                    break extras;
                                }
                            }
                            // This check sits inside the player test, so with a null player no
                            // index number is drawn.
                            if (this.showIndex) {
                                
                                g.setColor(Resources.styles[2]);
                                g.drawString(indexLabel, xx, yy, Graphics.TOP | Graphics.LEFT);
                                xx += rowFont.stringWidth(indexLabel) + 5;
                            }
                        }
                    }
                    g.setColor(rowColor);
                    // Unselected rows draw the title with no null check, so every item must have a
                    // title.
                    g.drawString(this.title, xx, yy, Graphics.TOP | Graphics.LEFT);
                    yy += (lineHeight + this.rowGap);
                }
            }
            g.setFont(font);
            g.setColor(color);
            
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }//同步结束
    }
    
    //将滚动状态复位
    private void resetScrollState() {
        
        // Both directions start as true, so a newly selected row waits for the delay and then
        // scrolls its text to the left first.
        this.marqueeTick = 0;
        this.marqueeForward = true;
        this.titleOffset = 0;
        this.subtitleTick = 0;
        this.subtitleForward = true;
        this.subtitleOffset = 0;
    }
    
    //获取指定条目的坐标
    public final int[] getItemRect(int index, int left, int top) {
        
        if (index >= 0 && index < this.items.size()) {
            final int[] rect = new int[4];
            rect[0] = left;
            // Uses the unselected row pitch and steps back one gap: font height 18, rowGap 2,
            // topIndex 5, index 8 and top 20 give 20 + 3 * 20 - 2 = 78; rows above topIndex give a
            // y above top.
            rect[1] = top + (index - this.topIndex) * (Resources.fontHeights[Resources.styles[1]] + this.rowGap) - this.rowGap;
            rect[2] = Resources.highlight.width;
            rect[3] = Resources.highlight.height;
            
            return rect;
        }
        return null;
    }
    
    /**
     * Guards the per-row fields shared by paint calls; no other method takes it.
     */
    private Object paintLock = new Object();
}
