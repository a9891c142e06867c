/*
 * Loads a sprite sheet description from <name>.bin together with its PNG images, and draws single
 * sprite entries clipped to the view. Each entry holds a signed draw offset, a frame number and
 * mirror flags. Each frame holds a source position, a size and an image index within one sheet
 * image. Unless noFonts is set, loading also rebuilds the game-wide TextFont set from font base
 * indices stored in the file. Images load only for ids enabled in GameEngine.loadedMask.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMap {

	   /**
	    * Header: two ignored bytes, frame and entry counts as shorts, the image count, one ignored
	    * byte and one short id per image. Then comes a font count whose top bit is dropped,
	    * followed by one short base index per font.
	    */
	   private void load(String resourceName, boolean noFonts) {
	      int[] fontPtrs = null;
	      int fontCount = 0;

	      try {
	         this.baseName = resourceName;
	         InputStream data = GameEngine.openResource(resourceName + ".bin");
	         data.read();
	         data.read();
	         this.frameCount = GameEngine.readShort(data);
	         this.entryCount = GameEngine.readShort(data);
	         this.imageCount = data.read();
	         imageIds = new int[this.imageCount];
	         data.read();

	         for(int n = 0; n < this.imageCount; ++n) {
	            imageIds[n] = GameEngine.readShort(data);
	         }

	         fontCount = data.read();
	         fontCount &= 127;
	         if(fontCount != 0) {
	            fontPtrs = new int[fontCount];

	            for(int r = 0; r < fontCount; ++r) {
	               fontPtrs[r] = GameEngine.readShort(data);
	            }
	         }

	         // Five bytes per frame (source x, source y, width, height, image index). Four bytes
	         // per entry (x offset, y offset, then frame number and flags).
	         frameInfo = new byte[this.frameCount * 5];
	         entries = new byte[this.entryCount << 2];
	         int bufferSize = this.entryCount;
	         if(this.frameCount > bufferSize) {
	            bufferSize = this.frameCount;
	         }

	         // One scratch buffer, sized for the larger count, serves every column read.
	         byte[] buffer = new byte[bufferSize];

	         int n;
	         
	         // data is stored column-wise: one pass per field
	         for(n = 0; n < 5; ++n) {
	            GameEngine.readFully(data, buffer, 0, this.frameCount);

	            for(int r = 0; r < this.frameCount; ++r) {
	               frameInfo[r * 5 + n] = buffer[r];
	            }
	         }

	         for(n = 0; n < 4; ++n) {
	            GameEngine.readFully(data, buffer, 0, this.entryCount);

	            for(int r = 0; r < this.entryCount; ++r) {
	               entries[(r << 2) + n] = buffer[r];
	            }
	         }

	         data.close();
	         if(!noFonts) {
	            GameEngine.clearFonts();
	            GameEngine.fonts = null;
	            GameEngine.fonts = new TextFont[fontCount];

	            for(n = 0; n < fontCount; ++n) {
	               GameEngine.fonts[n] = new TextFont(this, fontPtrs[n]);
	            }
	         }
	      } catch (Exception e) {
	      }

	   }

	   public SpriteMap(String resourceName, boolean noFonts) {
	      this.load(resourceName, noFonts);
	      // images is allocated after load, so its length follows the image count read from the
	      // file.
	      this.images = new Image[this.imageCount];
	      this.loadImages();
	   }

	   /**
	    * First counts the enabled images not yet loaded and drops the images whose id is disabled;
	    * then it loads the missing enabled ones. Images already held are kept, so a call after
	    * loadedMask changes loads only the difference.
	    */
	   public final void loadImages() {
	      int total = 0;

	      int imgIndex;
	      int imageId;
	      for(imgIndex = 0; imgIndex < this.imageCount; ++imgIndex) {
	         imageId = imageIds[imgIndex];
	         if((GameEngine.loadedMask & 1 << imageId) != 0 || imageId == 0xFFFF) {
		        if(this.images[imgIndex] == null) {
		           total++;
	            }
	         } else {
	        	this.images[imgIndex] = null;
	         }
	      }

	      int startedLoading = 0;
	      // Only the call that switches GameEngine.loading on also switches it off at the end.
	      if(!GameEngine.loading) {
	         GameEngine.loading = true;
	         startedLoading = 1;
	         if(total != 0) {
	            ScriptInterpreter.updateProgress(0);
	         }
	      }

	      for(imgIndex = 0; imgIndex < this.imageCount; ++imgIndex) {
	         imageId = imageIds[imgIndex];
	         if((GameEngine.loadedMask & 1 << imageId) != 0 || imageId == 0xFFFF) {
		        String fileName = this.baseName + imgIndex + ".png";
		        int progress;
		        // A call that started the loading reports 0 to 100 across the images; otherwise
		        // progress stays in the 20 to 40 band. With four images, image 2 reports 50 or 30.
		        if(startedLoading != 0) {
		           progress = 100 * imgIndex / this.imageCount;
		        } else {
		           progress = 20 + 20 * imgIndex / this.imageCount;
		        }
	
		        if(total != 0) {
		           ScriptInterpreter.updateProgress(progress);
		        }
	
		        if(this.images[imgIndex] == null) {
		           this.images[imgIndex] = GameEngine.loadImage(fileName, null);
	            }
	         } 
	      }

	      if(startedLoading != 0) {
	         GameEngine.loading = false;
	         GameEngine.drawPending = false;
	      }
	   }

	   /**
	    * The frame number is byte 2 plus the low four bits of byte 3, from 0 to 4095. For example,
	    * bytes 10 and 1 give frame 266, whose data starts at 1330.
	    */
	   private int dataOffset(int i) {
	      i <<= 2;
	      return ((this.entries[i + 2] & 255 | this.entries[i + 3] << 8) & 4095) * 5;
	   }

	   /**
	    * Byte 0 holds the low eight bits, and bit 6 of byte 3 makes the value negative. The result
	    * is negated, so a stored 246 with the bit set is -10 and returns 10.
	    */
	   public final int getXOffset(int i) {
	      int i4 = i << 2;
	      i = this.entries[i4] & 255;
	      if((this.entries[i4 + 3] & 64) != 0) {
	         i |= -256;
	      }

	      return -i;
	   }

	   /**
	    * Same as getXOffset, using byte 1 and bit 7 of byte 3.
	    */
	   public final int getYOffset(int i) {
	      int i4 = i << 2;
	      i = this.entries[i4 + 1] & 255;
	      if((this.entries[i4 + 3] & 128) != 0) {
	         i |= -256;
	      }

	      return -i;
	   }

	   public final int getFrameWidth(int i) {
	      return this.frameInfo[this.dataOffset(i) + 2] & 255;
	   }

	   public final int getFrameHeight(int i) {
	      return this.frameInfo[this.dataOffset(i) + 3] & 255;
	   }

	   /**
	    * Clips to the view, then to clipLeft, clipTop, clipRight and clipBottom when the last two are
	    * nonzero; an empty clip draws nothing.
	    */
	   public final void draw(Graphics g, int index, int x, int y, boolean useOffset) {
	      int w;
	      int h;
	      if(!altViewport) {
	         w = GameEngine.viewWidth;
	         h = GameEngine.viewHeight;
	      } else {
	         w = GameEngine.screenWidth;
	         h = GameEngine.screenHeight;
	      }

	      int off = this.dataOffset(index);
	      int clipW = this.frameInfo[off + 2] & 255;
	      int clipH = this.frameInfo[off + 3] & 255;
	      // mirror flags are stored in bits 4-5 of the entry's last byte
	      int flip = this.entries[(index << 2) + 3] >> 4 & 3;
	      // Widths are unsigned, so only a zero-width frame stops here.
	      if(clipW <= 0) {
	    	  return;
	      }
	      // The unclipped size is kept for the mirror offsets below.
	      int origW = clipW;
	      int origH = clipH;
	      x += this.getXOffset(index);
	      y += this.getYOffset(index);

	      int imageIndex = this.frameInfo[off + 4] & 255;
	      int clipX = x;
	      int clipY = y;
	      
	      // Example: a 20-pixel frame at x = -5 leaves a 15-pixel clip starting at 0.
	      if(x < 0) {
	         clipW += x;
	         clipX = 0;
	      }

	      if(y < 0) {
	         clipH += y;
	         clipY = 0;
	      }

	      if(clipY + clipH > h) {
	         clipH = h - clipY;
	      }
	      if(clipX + clipW > w) {
	         clipW = w - clipX;
	      }
	      if(clipW > 0 && clipH > 0) {
		         // Only the view viewport is shifted by the engine offsets; the full-screen one
		         // uses raw coordinates.
		         if(!altViewport) {
		            x += GameEngine.offsetX;
		            y += GameEngine.offsetY;
		            clipX += GameEngine.offsetX;
		            clipY += GameEngine.offsetY;
		         }

		         boolean clipped;
		         // The script clip applies only when clipRight and clipBottom are both nonzero.
		         if(ScriptInterpreter.clipRight != 0 && ScriptInterpreter.clipBottom != 0) {
		            if(ScriptInterpreter.clipLeft > clipX) {
		               clipW -= ScriptInterpreter.clipLeft - clipX;
		               clipX = ScriptInterpreter.clipLeft;
		            }

		            if(ScriptInterpreter.clipTop > clipY) {
		               clipH -= ScriptInterpreter.clipTop - clipY;
		               clipY = ScriptInterpreter.clipTop;
		            }

		            if(ScriptInterpreter.clipRight < clipX + clipW) {
		               clipW = ScriptInterpreter.clipRight - clipX;
		            }

		            if(ScriptInterpreter.clipBottom < clipY + clipH) {
		               clipH = ScriptInterpreter.clipBottom - clipY;
		            }

		            if(clipW > 0 && clipH > 0) {
		               g.setClip(clipX, clipY, clipW, clipH);
		               clipped = true;
		            } else {
		               clipped = false;
		            }
		         } else {
		            g.setClip(clipX, clipY, clipW, clipH);
		            clipped = true;
		         }

	         if(!clipped) {
	            return;
	         }
	         if(this.images[imageIndex] == null) {
	            return;
	         }

		         int srcX = this.frameInfo[off] & 255;
		         int srcY = this.frameInfo[off + 1] & 255;
		         if(flip == 0) {
		            // The whole sheet image is drawn, shifted by the frame's source position, and
		            // the clip leaves only the frame visible.
		            g.drawImage(this.images[imageIndex], x - srcX, y - srcY, 0);
		            return;
		         }

		         DirectGraphics dgScreen = DirectUtils.getDirectGraphics(g);
		         int flipX;
		         int flipY;
		         switch(flip) {
		         case 1:
		            // Mirroring moves the frame within the image, so its left edge becomes image
		            // width - srcX - origW. A 100-pixel image with srcX 10 and width 20 gives 70.
		            // 8192 is DirectGraphics.FLIP_HORIZONTAL, 16384 is FLIP_VERTICAL and 24576 is
		            // both.
		            flipX = this.images[imageIndex].getWidth() - srcX - origW;
		            dgScreen.drawImage(this.images[imageIndex], x - flipX, y - srcY, 0, 8192);
		            return;
		         case 2:
		            flipY = this.images[imageIndex].getHeight() - srcY - origH;
		            dgScreen.drawImage(this.images[imageIndex], x - srcX, y - flipY, 0, 16384);
		            return;
		         case 3:
		            flipX = this.images[imageIndex].getWidth() - srcX - origW;
		            flipY = this.images[imageIndex].getHeight() - srcY - origH;
		            dgScreen.drawImage(this.images[imageIndex], x - flipX, y - flipY, 0, 24576);
		            return;
		         default:
		            return;
		         }
	      }
	   }

	   /**
	    * When true, draws use the whole screen with no engine offset instead of the view.
	    */
	   public static boolean altViewport = false;
	   private String baseName;
	   private int imageCount;
	   private Image[] images;
	   private byte[] entries;
	   private byte[] frameInfo;
	   private int frameCount;
	   private int entryCount;
	   private int[] imageIds;
}
