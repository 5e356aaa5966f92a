/*
 * One node of a drop-down menu tree. A leaf fires the shared MenuListener on a select key and
 * closes the owning MenuModel. An item with children first expands; the arrow keys then cycle a
 * single selected child, and a select key is forwarded to that child before the subtree collapses.
 * addSubItem lays children out in a column, sizes them all to the widest text and gives them one
 * background image. Each child copies the parent's listener and owner when it is added, so set
 * both on the parent first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 系统下拉菜单中的一个菜单项
 */
public final class MenuItem
{
  /**
   * 菜单项要显示的文字
   */
  public String text;
  /**
   * 子菜单项
   */
  private Vector subItems = new Vector();
  /**
   * 此项是否展开
   */
  public boolean expanded;
  /**
   * 正排列在子菜单中一个项目坐标
   */
  public int posX;
  /**
   * 正排列在子菜单中一个项目坐标
   */
  public int posY;
  /**
   * Used to centre the text, to put the arrow at the right edge and to give child items their x.
   */
  public int itemWidth;
  /**
   * 项目的高度
   */
  public int height;
  /**
   * 当前菜单项所属的顶级菜单
   */
  public MenuModel owner;
  /**
   * 此菜单项是否被选中了
   */
  public boolean selected;
  /**
   * 菜单项的背景图片
   */
  public Image background;
  /**
   * 子菜单项的最大宽度
   */
  private int maxTextWidth;
  /**
   * 此菜单项的监听器
   */
  public MenuListener listener;
  /**
   * 当前选中了的子菜单项
   */
  private int selectedSub;

  public final void paint(Graphics g)
  {
    int i;
    if (background != null)
    {
      g.drawImage(background, posX, posY, Graphics.TOP | Graphics.LEFT);
    }
    if (selected)
    {
      g.setColor(0x00ff00);
    } else
    {
      g.setColor(0xffffff);
    }
    g.drawString(text, posX + (itemWidth - 7) / 2, posY + (height - BrowserView.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
    if (!subItems.isEmpty()) // 仅当有项后才显示箭头
    {
      g.setColor(0xffffff);
      // 在项右边画上箭头，标示为子菜单
      g.fillTriangle(posX + itemWidth - 2, posY + height / 2, posX + itemWidth - 2 - 5, posY + height / 2 - 3, posX + itemWidth
          - 2 - 5, posY + height / 2 + 3);
      // 若父菜单项已展开，则显示子菜单项
      if (expanded)
      {
        for (i = 0; i < subItems.size(); i++)
        {
          ((MenuItem) subItems.elementAt(i)).paint(g);
        }
        // 在子菜单外围绘制一个矩形
        g.setColor(0xcccccc);
        // In both layouts addSubItem uses, the last child holds the topmost row, so the frame
        // starts there and spans one 25-pixel row per child.
        g.drawRect(((MenuItem) subItems.lastElement()).posX, ((MenuItem) subItems.lastElement()).posY, maxTextWidth, subItems
            .size() * 25);
      }
    }
  }

  /**
   * 菜单项事件处理
   * 
   * @param keyCode int
   */
  public final void handleKey(int keyCode)
  {
    // A leaf reacts only to keys -7, -6 and -5, and only when a listener is set; it then fires,
    // closes the owner menu and shows its shortcuts again.
    if (subItems.isEmpty())
    {
      // 当前项若无子项，我们假设为选中了当前菜单项
      switch (keyCode)
      {
      case -7:
      case -6:
      case -5:
        if (listener != null)
        {
          listener.handleMenuItem(this);
          owner.expanded = false;
          owner.shortcutVisible = true;
        }
        break;
      }
    } else
    {
      // 当前项若有子项，则首先必须展开子树
      if (!expanded)
      {
        switch (keyCode)
        {
        case -6:
        case -5:
        case -4:
          selectedSub = subItems.size() - 1; // 从最后一项开始显示
          selectSubItem(selectedSub);
          expanded = true;
          break;
        case -3:
          if (expanded)
          {
            expanded = false;
          }
          break;
        }
      } else
      {
        // 子树展开后，方向键控制所有子项选中
        switch (keyCode)
        {
        // Key -1 raises the index and wraps to 0 after the last; key -2 lowers it and wraps to the
        // last. For example, with 3 children, -1 from index 2 goes to 0.
        case -1:
          if (selectedSub < subItems.size() - 1)
          {
            ++selectedSub;
          } else
          {
            selectedSub = 0;
          }
          selectSubItem(selectedSub);
          break;
        case -2:
          if (selectedSub > 0)
          {
            --selectedSub;
          } else
          {
            selectedSub = subItems.size() - 1;
          }
          selectSubItem(selectedSub);
          break;
        case -6:
        case -5:
          ((MenuItem) subItems.elementAt(selectedSub)).handleKey(keyCode);
          collapse();
          owner.expanded = false;
          owner.shortcutVisible = true;
          break;
        case -4:
          break; // 禁止通过方向右键关闭
        case -3:
          if (expanded)
          {
            expanded = false;
          }
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * 添加子菜单项
   * 
   * @param aItem MenuItem
   */
  public final void addSubItem(MenuItem aItem)
  {
    aItem.posX = posX + itemWidth;
    aItem.posY = posY - subItems.size() * 25; // 添加后的偏移坐标
    aItem.itemWidth = 80;
    aItem.height = 25;
    aItem.listener = listener;
    aItem.owner = owner;
    subItems.addElement(aItem);
    // 当前项下方可容纳的子项行数
    int max = (owner.y - posY) / 25;
    if (subItems.size() <= max)
    {
      for (int i = 0; i < subItems.size(); i++)
      {
        // 修正所有子项在子树的位置
        ((MenuItem) subItems.elementAt(i)).posY = posY + (subItems.size() - 1 - i) * 25;
      }
    }
    else
    {
      for (int i = 0; i < subItems.size(); i++)
      {
        // 修正所有子项在子树的位置
        ((MenuItem) subItems.elementAt(i)).posY = owner.y - (i + 1) * 25;
      }
    }
    // The column width only grows, to the widest text plus 25; a 40-pixel text gives 65.
    if (maxTextWidth < BrowserView.stringWidth(aItem.text) + 25)
    {
      maxTextWidth = BrowserView.stringWidth(aItem.text) + 25;
    }
    // A new image is built on every add and, with the width, applied to all children, so earlier
    // children widen too.
    Image backgroundImage = BackgroundPainter.createSolidImage(maxTextWidth, 25, 0x102742, 230);
    for (int i = 0; i < subItems.size(); i++)
    {
      // 调整菜单项的尺寸及设置图标
      ((MenuItem) subItems.elementAt(i)).itemWidth = maxTextWidth;
      ((MenuItem) subItems.elementAt(i)).background = backgroundImage;
    }
  }

  /**
   * 以子树内的项索引选中指定索引的项
   * 
   * @param index int
   */
  private void selectSubItem(int index)
  {
    // An index outside the children is ignored and changes nothing; otherwise exactly one child
    // ends up selected.
    if (index >= 0 && index < subItems.size())
    {
      for (int i = 0; i < subItems.size(); i++)
      {
        if (index == i)
        {
          ((MenuItem) subItems.elementAt(i)).selected = true;
        } else
        {
          ((MenuItem) subItems.elementAt(i)).selected = false;
        }
      }
    }
  }

  /**
   * 收回子树
   */
  public final void collapse()
  {
    if (expanded)
    {
      expanded = false;
    }
    if (!subItems.isEmpty())
    {
      for (int i = 0; i < subItems.size(); i++)
      {
        ((MenuItem) subItems.elementAt(i)).collapse(); // 递归收回子项
      }
    }
  }
}
