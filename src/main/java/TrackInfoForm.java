/*
 * Builds an LCDUI Form that shows a track's tag values as editable fields and its technical
 * details as read-only fields, then copies edits back and writes them. fillFields must run before
 * applyFields, because applyFields reads the fields that fillFields creates. show puts the form on
 * the given display. The listener given at construction receives the shared static OK and back
 * commands, which are added on each fill. applyFields writes mp3 tags with Mp3TagWriter and other
 * formats with Id3Writer, both in GB2312, and returns false when the tag is not writable.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 信息窗体，用于显示歌曲的信息或修改信息
 * 
 */
public final class TrackInfoForm
{
  /**
   * Created once by the constructor and refilled by each fillFields call; the command listener
   * stays attached.
   */
  private Form form;
  /**
   * Both commands have priority 0.
   */
  public static Command okCommand = new Command("\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442\u043e", Command.OK, 0);
  public static Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);
  private TextField titleField;
  private TextField artistField;
  private TextField albumField;
  private TextField yearField;
  private ChoiceGroup genreGroup;

  public TrackInfoForm(String title, CommandListener listener)
  {
    form = new Form(title);
    form.setCommandListener(listener);
  }

  public final void fillFields(Id3Tag metaFile)
  {
    if (metaFile == null)
    {
      return;
    }
    // Clears the previous track's items so a refill does not stack fields; a null tag returns
    // before this line and leaves the old content in place.
    form.deleteAll();
    // Each field is built separately, so one bad value drops only that field. A text longer than
    // the field's limit (50 characters, 15 for the year) widens the field to the text's length.
    try
    {
      titleField = new TextField("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:", metaFile.title, fit(metaFile.title, 50), TextField.ANY);
      form.append(titleField);
    } catch (Exception e)
    {
    }
    try
    {
      artistField = new TextField("\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c:", metaFile.artist, fit(metaFile.artist, 50), TextField.ANY);
      form.append(artistField);
    } catch (Exception e)
    {
    }
    try
    {
      albumField = new TextField("\u0410\u043b\u044c\u0431\u043e\u043c:", metaFile.album, fit(metaFile.album, 50), TextField.ANY);
      form.append(albumField);
    } catch (Exception e)
    {
    }
    try
    {
      yearField = new TextField("\u0413\u043e\u0434 \u0432\u044b\u043f\u0443\u0441\u043a\u0430:", metaFile.year, fit(metaFile.year, 15), TextField.ANY);
      form.append(yearField);
    } catch (Exception e)
    {
    }
    try
    {
      genreGroup = new ChoiceGroup("\u0416\u0430\u043d\u0440:", Choice.POPUP, GenreList.genres, null);
      // Searches from the last genre down and takes the first match it finds. When nothing
      // matches, including a null genre, the popup keeps its default selection.
      for (int i = GenreList.genres.length - 1; i >= 0; i--)
      {
        if (GenreList.genres[i].equals(metaFile.genre))
        {
          genreGroup.setSelectedIndex(i, true);
          break;
        }
      }
      form.append(genreGroup);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // Extensions are matched as exact lowercase strings. A bit rate or sample rate of -1 is left
    // out; for example, 128 with VBR shows "128kbps(VBR)" and 44100 shows "44100Hz".
    if (metaFile.extension.equals("mp3") || metaFile.extension.equals("wma") || metaFile.extension.equals("wav"))
    {
      if (metaFile.bitRate != -1)
      {
        form.append(new TextField("Bit Rate:", metaFile.bitRate + "kbps" + (metaFile.isVbr ? "(VBR)" : ""), 15,
            TextField.UNEDITABLE));
      }
      if (metaFile.sampleRate != -1)
      {
        form.append(new TextField("Sampling Rate:", metaFile.sampleRate + "Hz", 15, TextField.UNEDITABLE));
      }
      if (metaFile.channel != null)
      {
        form.append(new TextField("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a:", metaFile.channel, 15, TextField.UNEDITABLE));
      }
    }
    if (metaFile.extension.equals("mp3"))
    {
      form.append(new TextField("\u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b:",
          metaFile.isOriginal ? "\u0411\u044b\u0442\u044c" : "\u041d\u0435\u0442", 15, TextField.UNEDITABLE));
      form.append(new TextField("CopyRight:", metaFile.isCopyright ? "\u0418\u043c\u0435\u0442\u044c" : "\u0411\u0435\u0437", 15,
          TextField.UNEDITABLE));
    } else if (metaFile.extension.equals("wma") && metaFile.formatVersion != null)
    {
      form.append(new TextField("WM版本:", "" + metaFile.formatVersion, 15, TextField.UNEDITABLE));
    }
    form.append(new TextField("\u0412\u0440\u0435\u043c\u044f \u043f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u043d\u0438\u044f:",
        "" + TextUtil.formatTime(metaFile.length, 1), 15, TextField.UNEDITABLE));
    form.append(new TextField("\u0420\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 (\u0431\u0430\u0439\u0442\u044b):",
        "" + metaFile.fileSize, 30, TextField.UNEDITABLE));
    if (metaFile.filePath != null)
    {
      // The path field's maximum size is exactly the path's length, so the whole path fits.
      form.append(new TextField("\u041f\u0443\u0442\u044c:", metaFile.filePath, metaFile.filePath.length(), TextField.UNEDITABLE));
    }
    form.addCommand(okCommand);
    form.addCommand(backCommand);
  }

  /** The field size for a text: the limit, or the text's length when it is longer. */
  private static int fit(String text, int limit)
  {
    return text == null ? limit : Math.max(limit, text.length());
  }

  /**
   * Shows the form as the latest fillFields left it; before any fill it has only its title, with
   * no items or commands.
   */
  public final void show(Display display)
  {
    display.setCurrent(form);
  }

  /**
   * 保存编辑的内容至元数据对象
   * 
   * @param metaFile Id3Tag
   */
  public final boolean applyFields(Id3Tag metaFile)
  {
    // Reads the fields that fillFields created, with no null checks, so fillFields must first have
    // run with a non-null tag.
    metaFile.title = titleField.getString();
    metaFile.artist = artistField.getString();
    metaFile.album = albumField.getString();
    metaFile.year = yearField.getString();
    metaFile.genre = GenreList.genres[genreGroup.getSelectedIndex()];
    boolean success;
    // The tag object already holds the edits at this point, so they stay on it even when the write
    // is refused and false is returned.
    if (TrackInfoLoader.isWritable(metaFile))
    {
      boolean written;
      if ((metaFile.extension.toLowerCase()).equals("mp3"))
      {
        boolean writeV1 = true, writeV2 = false;
        // For mp3, the ID3v1 tag is written in GB2312. The ID3v2 write is skipped because writeV2
        // is false, so the result is simply saveTag's outcome.
        written = writeV1 && !new Mp3TagWriter().saveTag(metaFile, "GB2312") ? false
            : !writeV2 || new Mp3TagWriter().saveAlternateTag(metaFile, "GB2312");
      } else
      {
        // Other writable formats go through Id3Writer, also in GB2312, and its result is returned
        // unchanged.
        written = new Id3Writer().writeTag(metaFile, "GB2312");
      }
      success = written;
    } else
    {
      success = false;
    }
    return success;
  }
}
