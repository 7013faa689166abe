/*
 * Converts a string into bytes in which every character at or above 0x80 becomes a hexadecimal
 * numeric character reference, then serves those bytes as a read-only DataSource. The constructor
 * splits the text into a list of byte chunks: runs of 7-bit characters, and one reference per code
 * point. Each getInputStream call creates a new LocalInputStream that walks the shared list from
 * the start, so streams are independent.
 */
package com.dalrevel.pinsafe.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.activation.DataSource;

public class EntityEncodingDataSource 
  implements DataSource
  {
      /**
       * Reads one byte at a time across the chunk list; a pointer of -1 marks a list that was
       * empty from the start.
       */
      private class LocalInputStream 
        extends InputStream
        {
          private final ListIterator<byte[]> iterator;
          int pointer;
          byte[] current;

          public LocalInputStream()
            {
              iterator = data . listIterator ();
              if(iterator . hasNext ()) {
                current = iterator . next ();
                pointer = 0;
              } else {
                current = null;
                pointer = -1;
              }
            }

          public int read()
            throws IOException
            {
              if(pointer < 0) return -1;
              // Moves past exhausted chunks until one has a byte left or the list ends.
              while(current == null || current . length <= pointer)
                if(!iterator . hasNext ())
                  return -1;
                else {
                  current = iterator . next ();
                  pointer = 0;
                }

              return (int) current [ pointer ++];
            }
        }

    private List <byte []> data =
      new LinkedList <byte []>();
    private String type;

  public EntityEncodingDataSource(String data, String contentType) 
    {
      int current;
      int last = 0;
      
      // do/while runs at least once, so an empty string adds no chunks and leaves the list empty.
      do {
        // scan the input data until an entity is required
        current = last;
        char ch = 0;
        while(current < data.length())
          if((ch = data.charAt(current)) < 0x80)
            current++;
          else
            break;
	  
        // Only non-empty runs are stored.
        if(current > last) 
          this.data.add(data.substring(last, current).getBytes());

        // encode the non-7-bit bytes
        if(current < data.length()) {
          // codePointAt joins a surrogate pair, so U+1F600 becomes "&#x1f600;" and charCount
          // advances by 2. The %04x padding makes U+00E9 "&#x00e9;".
          int cp = data.codePointAt(current);
          this.data.add(String.format("&#x%04x;", cp).getBytes());
	  current += Character.charCount(cp);
        }

        // go around again
        last = current;
      } while(current < data.length());
      this.type = contentType;
    }

  public String getContentType() 
    {
      return type;
    }

  public InputStream getInputStream()
    throws IOException
    {
      if(data == null) throw new IOException("no data");
      return new LocalInputStream();
    }

  public String getName()
    {
      return "Entity-Encoding";
    }

  public OutputStream getOutputStream()
    throws IOException
    {
      // Writing is not supported.
      throw new IOException("cannot do this");
    }
}
