/*
 * Shows a collapsible section made of an optional header label and an optional item list, stacked
 * inside one screen element. selectedPart records the focused part: 1 for the header, 2 for the
 * list, 0 for neither. While expanded, keys go to the focused part; while collapsed, they go to
 * the header. The children report back through onEvent, which moves focus between them or passes
 * boundary events ("none_prev", "none_next", "over_screen") up to this element's listener, so the
 * enclosing screen can move focus or scroll. expanded is written only while showPointers is true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 弹出菜单包含的元件，如标题或实际菜单内容
 * 
 */
public final class PopupMenu extends ScreenElement implements WidgetListener
{
  /**
   * 获取焦点时的填充图片
   */
  private Image focusImage;
  /**
   * 失去焦点时的填充图片
   */
  private Image normalImage;
  private LabelItem headerItem;
  ItemListPanel listWidget;
  /**
   * 菜单是否展开
   */
  private boolean expanded;
  /**
   * 是否显示指针
   */
  boolean showPointers;
  /**
   * 当前处于活跃状态，即获得键盘焦点的部分
   */
  int selectedPart;
  /**
   * 画菜单上下滚动指针
   */
  private static Image[] pointerImages;

  /**
   * The constructor lays the header and list over this element's own bounds, and both stay hidden
   * until paint gives them focus. This element becomes their listener, so their focus and toggle
   * events come back through onEvent.
   */
  public PopupMenu(LabelItem header, ItemListPanel items, int defW, int defH)
  {
    if (header != null)
    {
      header.setBounds(x, y, width, height);
      (headerItem = header).setVisible(false);
      headerItem.listener = this;
    }
    if (items != null)
    {
      items.setBounds(x, y, width, height);
      (listWidget = items).setVisible(false);
      listWidget.listener = this;
    }
    // Before any expansion the height is the header height plus the list height.
    boxWidth = defW;
    boxHeight = (header == null ? 0 : header.boxHeight) + (items == null ? 0 : items.boxHeight);
    // Focus starts on the header when there is one. Otherwise it goes to the list, which
    // setMode(2) accepts only when the list already holds items, so an empty list leaves
    // selectedPart at 0.
    setMode(headerItem == null ? 2 : 1);
    showPointers = true;
    // showPointers is set first because open expands only when it is true, so every new menu
    // starts expanded.
    open();
    setVisible(false);
    // The pointer images are static, so each new menu reloads them and replaces the array that all
    // menus draw from.
    pointerImages = new Image[2];
    pointerImages[0] = ImageUtil.loadImage("/imgs/upPointer");
    pointerImages[1] = ImageUtil.loadImage("/imgs/downPointer");
  }

  /**
   * 设置当前可操作焦点子元件，有标题及列表
   * 
   * @param mode int
   */
  public final void setMode(int mode)
  {
    // Other modes are ignored, and a mode naming an absent part or an empty list leaves
    // selectedPart unchanged.
    if (mode != 1 && mode != 2)
    {
      return;
    }
    switch (mode)
    {
    case 1:
      if (headerItem != null)
        selectedPart = mode;
      break;
    case 2:
      if (listWidget != null && listWidget.items.size() > 0)
        selectedPart = mode;
    }
  }

  public final void setImages(Image focus, Image nonFocus)
  {
    focusImage = focus;
    normalImage = nonFocus;
  }

  public final void paint(Graphics g)
  {
    // Drawing is limited to the overlap of this element's bounds and its box.
    g.setClip(x, y, width, height);
    g.clipRect(alignX, alignY, boxWidth, boxHeight);
    if (expanded)
    {
      if (focusImage != null)
      {
        // updateHeight also stores the new boxHeight, so the frame and the later layout agree.
        ImageUtil.drawFrame(focusImage, 5, 5, 5, 5, alignX, alignY, boxWidth, updateHeight(), g);
      }
    } else
    {
      if (normalImage != null)
      {
        // The collapsed frame reads headerItem.boxHeight without a null check, so a menu with no
        // header must never be collapsed here with a normal image set.
        ImageUtil.drawFrame(normalImage, 5, 5, 5, 5, alignX, alignY, boxWidth, headerItem.boxHeight, g);
      }
    }
    int childY = alignY;
    if (headerItem != null)
    {
      headerItem.alignY = childY;
      // The header's visible flag follows focus: it is highlighted only while this element is
      // visible and the header is focused, and paintLabel runs in both cases.
      if (visible && selectedPart == 1)
      {
        headerItem.setFont(Resources.highlightFont);
        headerItem.setTextColor(0xffff00);
        headerItem.setVisible(true);
      } else
      {
        headerItem.setFont(Resources.normalFont);
        headerItem.setTextColor(0xffffff);
        headerItem.setVisible(false);
      }
      headerItem.paintLabel(g);
      if (showPointers)
      {
        // The pointer sits 30 pixels left of the header's right edge and is centred vertically; a
        // 30-pixel header with a 10-pixel image puts it 10 pixels down.
        if (expanded)
        {
          // 绘制向上指针
          g.drawImage(pointerImages[0], headerItem.alignX + headerItem.boxWidth - 30,
              headerItem.alignY + (headerItem.boxHeight - pointerImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
          // 绘制向下指针
          g.drawImage(pointerImages[1], headerItem.alignX + headerItem.boxWidth - 30,
              headerItem.alignY + (headerItem.boxHeight - pointerImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
      }
      childY += headerItem.boxHeight;
    } else
    {
      // 若没有标题，则增加顶端边距
      childY += 5;
    }
    // The list goes directly under the header, or 5 pixels below the top when there is no header,
    // and is painted only while expanded.
    if (expanded && listWidget != null)
    {
      listWidget.alignY = childY; // 相对上方元件的位置
      if (visible && selectedPart == 2)
      {
        listWidget.setVisible(true);
      } else
      {
        listWidget.setVisible(false);
      }
      listWidget.paintItems(g);
    }
  }

  public final int updateHeight()
  {
    // When expanded, the height is header plus list plus 2, e.g. 30 + 120 + 2 = 152. When
    // collapsed, it is the header alone, or 0 when there is no header.
    boxHeight = expanded ? (headerItem == null ? 0 : headerItem.boxHeight)
        + (listWidget == null ? 0 : listWidget.boxHeight) + 2 : (headerItem == null ? 0 : headerItem.boxHeight);
    return boxHeight;
  }

  public final void handleKey(int keyCode)
  {
    // While collapsed, the header receives every key, and key -5 also expands the menu.
    if (!expanded)
    {
      if (headerItem != null)
      {
        headerItem.handleKey(keyCode);
      }
      switch (keyCode)
      {
      case -5:
        open();
        break;
      }
    } else
    {
      switch (selectedPart)
      {
      case 1:
        if (headerItem != null)
        {
          headerItem.handleKey(keyCode);
        }
        break;
      case 2:
        if (listWidget != null)
        {
          listWidget.handleKey(keyCode);
        }
        break;
      // With no part focused, keys -1 and -2 become boundary events so the enclosing screen can
      // move focus.
      default:
        switch (keyCode)
        {
        case -1:
          notifyListener("none_prev", null);
          break;
        case -2:
          notifyListener("none_next", null);
        }
        break;
      }
    }
  }

  /**
   * 切换活跃子元件
   * 
   * @param index int
   */
  private void switchMode(int index)
  {
    // A part that does not exist cannot take focus, and the call is ignored.
    if (!(index == 1 && headerItem != null || index == 2 && listWidget != null))
    {
      return;
    }
    // 如果被切换到菜单项时，确认已选的项处于可视范围内
    selectedPart = index;
    switch (selectedPart)
    {
    case 1:
      if (headerItem != null)
      {
        if (headerItem.alignY + headerItem.boxHeight > y + height)
        {
          // The payload is a signed scroll amount. With y 0 and height 300, a header at 290 with
          // height 30 gives 300 - (320 + 5) = -25, and a header at -20 gives 0 + 20 - 5 = 15.
          notifyListener("over_screen", new Integer(y + height - (headerItem.alignY + headerItem.boxHeight + 5)));
        } else if (headerItem.alignY < y)
        {
          notifyListener("over_screen", new Integer(y - headerItem.alignY - 5));
        }
      }
      break;
    case 2:
      ensureVisible();
      break;
    }
  }

  /**
   * 确保当前所显示的为已选的项
   */
  private void ensureVisible()
  {
    // Checks the list's selected item whichever part is focused; with no list or no items, nothing
    // is sent.
    if (listWidget == null || listWidget.items.size() == 0)
    {
      return;
    }
    LabelItem item = listWidget.getItem(listWidget.selectedIndex);
    if (item.alignY + item.boxHeight > y + height)
    {
      // Same signed amount as for the header, but with the list's item gap as the margin instead
      // of 5.
      notifyListener("over_screen", new Integer(y + height - (item.alignY + item.boxHeight + listWidget.itemGap)));
    } else if (item.alignY < y)
    {
      notifyListener("over_screen", new Integer(y - item.alignY - listWidget.itemGap));
    }
  }

  /**
   * Entering from below puts focus on the last list item when the list is expanded and holds
   * items. Otherwise focus goes to the header.
   */
  public final void focusLast()
  {
    setVisible(true);
    if (listWidget != null && expanded && listWidget.items.size() > 0)
    {
      // 获取焦点时优先列表，其次标题
      selectedPart = 2;
      listWidget.setSelected(listWidget.items.size() - 1);
      listWidget.setVisible(true);
      if (headerItem != null)
      {
        headerItem.setVisible(false);
      }
    } else if (headerItem != null)
    {
      selectedPart = 1;
      headerItem.setVisible(true);
    }
    ensureVisible();
  }

  private void open()
  {
    if (showPointers)
    {
      expanded = true;
    }
  }

  public final void onEvent(ScreenElement source, String eventId, Object passback)
  {
    // Events from any other source are ignored. From the header, none_next moves focus into a
    // non-empty list while expanded, "toogle" flips expanded behind the same showPointers gate as
    // open, and any unknown id is forwarded with the header as payload.
    if (source == headerItem)
    {
      if (eventId.equals("none_prev"))
      {
        // 没有前一项，使焦点转接至前一元件
        notifyListener("none_prev", null);
      } else if (eventId.equals("none_next"))
      {
        if (expanded)
        {
          // 若列表存在，则焦点转接至列表；否则通知上一级
          if (listWidget == null || listWidget.items.size() == 0)
          {
            notifyListener("none_next", null);
          } else
          {
            switchMode(2);
          }
        } else
        {
          // 没有下一项，使焦点转接至下一元件
          notifyListener("none_next", null);
        }
      } else if (eventId.equals("toogle"))
      {
        if (expanded)
        {
          if (showPointers)
          {
            expanded = false;
          }
        } else
        {
          open();
        }
      } else
      {
        notifyListener(eventId, headerItem);
      }
    } else if (source == listWidget)
    {
      if (eventId.equals("none_prev"))
      {
        // 有标题则转接焦点至标题，否则转接至上一元件
        if (headerItem != null)
        {
          switchMode(1);
        } else
        {
          notifyListener("none_prev", null);
        }
      } else if (eventId.equals("none_next"))
      {
        // 焦点转接至下一元件
        notifyListener("none_next", null);
      } else if (eventId.equals("over_screen"))
      {
        notifyListener(eventId, passback);
      } else
      {
        notifyListener(eventId, listWidget);
      }
    }
  }

  public final int getSelectedIndex()
  {
    // Gives the list's index only while the list has focus; otherwise it returns 0.
    switch (selectedPart)
    {
    case 2:
      return listWidget.selectedIndex;
    default:
      return 0;
    }
  }

  public final LabelItem getSelectedItem()
  {
    // Null when neither part has focus.
    switch (selectedPart)
    {
    case 1:
      return headerItem;
    case 2:
      return listWidget.getItem(listWidget.selectedIndex);
    default:
      return null;
    }
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    // Both children share this element's full bounds; paint sets each child's alignY.
    super.setBounds(x, y, width, height);
    if (headerItem != null)
    {
      headerItem.setBounds(x, y, width, height);
    }
    if (listWidget != null)
    {
      listWidget.setBounds(x, y, width, height);
    }
  }
}
