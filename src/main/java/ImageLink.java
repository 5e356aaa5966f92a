/*
 * Displays an image fetched over the network, or a text caption in its place, as a focusable page
 * item that opens a link when activated. load resolves the image address against the owner's
 * current URL, downloads it on the calling thread and sizes the item to the decoded image;
 * setCaption instead sizes it to the caption's text. On a key press while state is 1, keyPressed
 * fills request values into link from the caption or from the page's EditItem fields, resolves it
 * against the same current URL and asks the owner to open it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLink extends UiComponent implements Runnable
{
    /**
     * keyPressed acts only when this is 1; any other value makes key presses do nothing.
     */
    public int state = 0;
    private String imageUrl = null;
    private String caption = null;
    private Image image = null;
    public String link = null;
    
    private BrowserView owner;
    
    public ImageLink(BrowserView app)
    {	
		owner = app;
    }

    public final void keyPressed(int inputCode)
    {
        if (state == 1)
        {
			// A link ending in "=" takes the URL-encoded caption as its value, e.g. "find?q=" with
			// caption "a b" becomes "find?q=" followed by the encoded caption.
			if(link.endsWith("="))
			{
				link += UrlEncoder.encodeWithCharset(caption,"UTF-8");
			}

			// Replace "=(name)" with the encoded text of the edit item of that name
			int startPos = link.indexOf("=(");
			   
            System.out.println("start = " + startPos);
            if (startPos >= 0)
            {
            	// Only the first "=(" placeholder is handled, and only when a ')' follows it.
            	int endPos = link.indexOf(')', startPos);
            	if (endPos >= 0)
            	{
            		String name = link.substring(startPos + 2, endPos);
            		System.out.println("itemName = " + name);
                		             		
					for(int i=0;i<owner.pageItems.size();++i)
					{
						if(owner.getItem(i) instanceof EditItem)
						{
							if(((EditItem)owner.getItem(i)).name.equals(name))
							{
								// forth keeps the "=" itself; e.g. "s?q=(txt)&p=1" with an
								// EditItem named txt holding "hi" becomes "s?q=" + encoded "hi" +
								// "&p=1".
								String forth = link.substring(0,startPos+1);
	                			System.out.println("forth" + forth);
	                			String back = link.substring(endPos + 1);
	                			System.out.println("back = " + back);
	                			String value = ((EditItem)owner.getItem(i)).text;
	                			link = forth + UrlEncoder.encodeWithCharset(value,"UTF-8") + back;
								// The first EditItem whose name matches wins; the loop stops
								// there.
								break;		
							}
						}
					}

	        	}
            }
        	
			System.out.println("Фото оригинальная ссылка:" + link);
			System.out.println("Текущее соединение:" + owner.currentUrl);
            // Relative links are made absolute against the page currently shown, and only after
            // substitution, so resolveUrl sees the filled-in values.
            link = TextUtil.resolveUrl(owner.currentUrl, link);
			System.out.println("Нажмите на картинку ссылка адрес: "+link);
            owner.openUrl(link);
        }
    }
    
    public final void paint(Graphics g)
    {
        // A decoded image hides the caption; with neither an image nor a caption nothing is drawn.
        if (image != null)
        {
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (caption != null)
        {
            g.setColor(0x000000);
            g.drawRect(left, top, width, height);
            g.drawString(caption, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void load(String imageUrl)
    {
        this.imageUrl = imageUrl;
        // run is called directly, so the download happens on the caller's thread and load returns
        // only when it ends.
        run();
    }

    public final void paintBackground(Graphics g)
    {
        if (image != null)
        {
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);

            // Focus is marked by two nested one-pixel rectangles drawn over the image so the
            // highlight stays visible.
            if (focused)
            {
                g.setColor(0x000000);
                g.drawRect(left, top, width, height);
                g.drawRect(left + 1, top + 1, width - 2, height - 2);
            }

            return;
        }

        if (caption != null)
        {
            g.setColor(0x000000);
            g.drawRect(left, top, width, height);
            g.drawString(caption, left, top, Graphics.TOP | Graphics.LEFT);
        }

        // Without an image the focus outline is drawn even when there is no caption, marking the
        // empty area.
        if (focused)
        {
            g.setColor(0x000000);
            g.drawRect(left, top, width, height);
            g.drawRect(left + 1, top + 1, width - 2, height - 2);
        }
    }

    public final void setCaption(String s)
    {
        caption = s;

        if (s != null)
        {
            // width and height only grow to fit the text; a shorter caption never shrinks a size
            // set earlier.
            if(BrowserView.stringWidth(s) > width)
            	width = BrowserView.stringWidth(s);
            if(BrowserView.fontHeight > height)
            	height = BrowserView.fontHeight;
        }
    }

    public final void run()
    {
        try
        {
            String host;
            BrowserRequest fetcher = new BrowserRequest(null);
            
			System.out.println("Фото оригинальный адресс:"+imageUrl);
            host = owner.currentUrl;
			System.out.println("Оригинальный адрес хоста:"+host);
            // The resolved absolute address replaces imageUrl.
            imageUrl= TextUtil.resolveUrl(host,imageUrl);
			System.out.println("Image Адрес:"+imageUrl);
                // Only a zero result from sendRequest leads to reading the body; any other result
                // just closes the request.
                if(fetcher.sendRequest(imageUrl,Config.apnIndex,false,null)==0)
                {
                    byte imgData[];
                    imgData = fetcher.readAll();
                    fetcher.close();

                    // Added to the shared download total before decoding, so data that fails to
                    // decode is counted too.
                    BrowserView.downloadedBytes += imgData.length;
                    try
                    {
                        image = Image.createImage(imgData, 0, imgData.length);

                        if (image != null)
                        {
                            // The decoded image's size replaces any size set from the caption.
                            width = image.getWidth();
                            height = image.getHeight();
                        }
                    }
                    catch (Exception e)
                    {
                        // A decode failure leaves image null and shows an error caption, so
                        // painting falls back to the text box.
                        setCaption("Рисунок Wrong Turn");
                        return;
                    }
                }else
                {
					fetcher.close();
				}
        }
        catch (Exception exception)
        {
            // Network failures are only printed; the item keeps its previous caption or stays
            // blank.
            exception.printStackTrace();
        }
    }
}
