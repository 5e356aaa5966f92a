/*
 * Reads an XML list response into a Payload, walking start-tag events from XmlReader until the
 * end-document event. item tags with attributes become PlaylistItem objects, added to
 * payload.entries or payload.updateList depending on whether an updatelist tag was last seen;
 * updatelist also supplies a version, errCode a status, and any other tag may carry currentid and
 * md5 values. If the reader fails while advancing, parsing stops and what was collected is
 * returned; on a normal end the stream is closed.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ListParser
{
    /**
     * Numeric attributes (dir, msg, rgba, rgbb, img, version and the errCode val) go through
     * Integer.parseInt or Short.parseShort, so a non-numeric value throws NumberFormatException
     * out of this method.
     */
    public static Payload parse(InputStream inputstream)
    {
        // When true, items go to payload.updateList; it is set by an updatelist tag. An item tag
        // with no attributes clears it, so the following items go to payload.entries.
        boolean inUpdateList = false;
        Payload payload = new Payload();
        XmlReader xmlreader = new XmlReader();
        try
        {
            // A setInput failure is only printed; the loop then runs on whatever event type the
            // reader reports.
            xmlreader.setInput(inputstream, null);
        }
        catch (XmlException e)
        {
           e.printStackTrace();
        }
        int eventType = -1;
        eventType = xmlreader.eventType;
        // event 1 ends the document, event 2 starts a tag
        while( eventType != 1)
        {
            switch(eventType)
            {
            case 2:
                // Tag names are compared lower-cased, so "Item" and "ITEM" match as well.
                String tag = xmlreader.tagName.toLowerCase();
                if(tag != null)
                {                    	
                    if(tag.equals("item"))
                    {
                        // An item tag with no attributes creates no item; it only ends the
                        // update-list section.
                        if(xmlreader.attributeCount > 0)
                        {
                            PlaylistItem item = new PlaylistItem();
                            for(int i = 0; i < xmlreader.attributeCount; i++)
                            {
                                String name = xmlreader.getAttributeName(i).trim().toLowerCase();
                                String value = xmlreader.getAttributeValue(i).trim();
                                // id and val are synonyms; when both appear, whichever comes later
                                // in the tag wins.
                                if (name.equals("id") || name.equals("val"))
                                {
                                	item.id = value;
                                }
                                else if (name.equals("name"))
                                	item.name = value;
                                else if (name.equals("artist"))
                                	item.artist = value;
                                else if(name.equals("dir"))
                                    item.dir = Integer.parseInt(value);
                                else if(name.equals("url"))
                                    item.url = value;
                                else if(name.equals("msg"))
                                    item.msg = Integer.parseInt(value);
                                else if (name.equals("align"))
                                {
                                	name = name.toLowerCase();
                  					// Matched by suffix in the order left, center, right, giving
                  					// codes 1, 3 and 2; e.g. "text-center" gives 3. An unmatched
                  					// value is skipped and the next attribute is read.
                  					if (value.endsWith("left"))
                  						item.setAlign(1);
                  					else if (value.endsWith("center"))
                  						item.setAlign(3);
                  					else if (value.endsWith("right"))                       						
                  						item.setAlign(2);
                  					else continue;
                				}
                                else if (name.equals("subtitle"))
                                	item.setSubText(value);
                                else if(name.equals("rgba"))
                                {
                                	// rgba sets both colours, so an rgbb later in the tag
                                	// overrides only the sub-text colour, while an rgbb placed
                                	// before rgba is overwritten.
                                	item.setTextColor(Integer.parseInt(value));
                                	item.setSubColor(Integer.parseInt(value));
                                }
                                else if(name.equals("rgbb"))
                                	item.setSubColor(Integer.parseInt(value));
                                else if (name.equals("img"))
                                {
                                	// Only 0, 1 and 2 set an icon type; any other number leaves
                                	// the item's icon type unchanged.
                                	switch (Integer.parseInt(value)){
                                	case 0:
                                		item.setIconType(0);
                                		break;
                                	case 1:
                                		item.setIconType(1);
                                		break;
                                	case 2:
                                		item.setIconType(2);
                                		break;
                                	}
                                }
                            }
                        	
                            // Items are appended in document order.
                            if(inUpdateList)
                            {
                                payload.updateList.addElement(item);
                            }
                            else
                            {
                                payload.entries.addElement(item);
                            }
                        }
                        else
                        {
                            inUpdateList = false;
                        }
                    }
                    else if(tag.equals("updatelist"))
                    {
                        if (xmlreader.attributeCount > 0)
                        {
                            for(int i = 0; i < xmlreader.attributeCount; i++)
                            {
                                String key = xmlreader.getAttributeName(i).trim().toLowerCase();
                                String value = xmlreader.getAttributeValue(i).trim();
                                if(key.equals("version"))
                                    payload.version = Integer.parseInt(value.trim());
                            }                               
                        }
                        // The section starts even without attributes, so a bare updatelist tag
                        // still routes the following items into updateList.
                        inUpdateList = true;
                    }
                    else if(tag.equals("errCode".toLowerCase()))
                    {
                    	if(xmlreader.attributeCount > 0)
                    	{
                    		for(int i = 0; i < xmlreader.attributeCount; i++)
                            {
                                // Unlike the other tags, attribute names here are not lower-cased,
                                // so only an exact "val" sets status.
                                String key = xmlreader.getAttributeName(i).trim();
                                String value = xmlreader.getAttributeValue(i).trim();
                                if (key.equals("val"))
                                	payload.status = Short.parseShort(value);
                            }                               
                    	}                      	
                    }
                    else
                    {
                	 // Any other tag, the root included, may carry the list-wide values; if
                	 // several tags carry them, the last one read wins.
                	 tag = tag.toLowerCase();
                    if (xmlreader.attributeCount > 0)
                    {
                        for (int i = 0; i < xmlreader.attributeCount; i++)
                        {
                            String key = xmlreader.getAttributeName(i).trim().toLowerCase();
                            String value = xmlreader.getAttributeValue(i).trim();
                            if (key.equals("currentid"))
                                payload.currentId = value;
                            else if(key.equals("md5"))
                                payload.md5 = value;
                        }
                    }
                }
                }
                break;
            default:
                break;
            }
            try
            {
                eventType = xmlreader.next();
            }
            catch (XmlException e)
            {
                e.printStackTrace();
                // On a reader error the payload collected so far is returned at once, skipping the
                // final advance and the close of inputstream.
                return payload;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return payload;
            }
        }
        try
        {
            // One more advance past the end-document event; an XmlException here also returns
            // before the stream is closed.
            xmlreader.next();
        }
        catch (XmlException e)
        {
            e.printStackTrace();
            return payload;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Close failures are only printed; the parsed payload is returned regardless.
            inputstream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return payload;       
    }
}
