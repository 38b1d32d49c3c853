/*
 * Draws text, textured rectangles and colored primitives with OpenGL ES 1.x fixed-function calls,
 * in a coordinate space scaled from a reference size. Strings are rendered into Glyph bitmaps,
 * uploaded as textures through gameSystem, and kept in a fixed table of slots tracked by parallel
 * key and slot lists plus a circular node list with a sentinel. Texture drawing goes through
 * layoutBox, which turns reference coordinates and alignment bits into window coordinates in
 * layoutX/Y/Width/Height, then through intersectsClip, and finally glDrawTexfOES with a crop
 * rectangle. enterViewport and resetView switch the viewport and projection; while transformed is
 * true, texture draws use the full viewport and clipRegion trims them to the sub-viewport. gl,
 * clipRect, keys, slots, the node list and gameSystem must be assigned before drawing.
 */
package app.anim;

import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class TextRenderer{
	
    public Paint paint;
	/**
	 * Sizes are in bytes, so the float buffers hold 8, 8, 12 and 16 floats; index 2 fits the
	 * 12-float vertices array and index 3 fits the 16-float colors array.
	 */
	public static final int[] floatBufferSizes=new int[]{32,32,48,64};
	/**
	 * Also in bytes, giving short buffers of 16, 16, 24 and 32 entries.
	 */
	public static final int[] indexBufferSizes=new int[]{32,32,48,64};
	/**
	 * The buffers are static, so all instances share them, and each new instance replaces them.
	 */
	public static ByteBuffer[] floatByteBuffers=new ByteBuffer[floatBufferSizes.length];
	public static FloatBuffer[] floatBuffers=new FloatBuffer[floatBufferSizes.length];
	public static ByteBuffer[] shortByteBuffers=new ByteBuffer[indexBufferSizes.length];
	public static ShortBuffer[] shortBuffers=new ShortBuffer[indexBufferSizes.length];

	public int textSize = 24;
	/**
	 * viewWidth/viewHeight are window pixels passed to glViewport; refWidth/refHeight size the
	 * reference space used by layoutBox and setRect.
	 */
	public int viewWidth, viewHeight, refWidth, refHeight;
	
	/**
	 * Size of the space the resetView projection keeps visible.
	 */
	public int designWidth, designHeight;
	public int offsetX, offsetY;
	/**
	 * Current viewport rectangle in window pixels, with Y measured downward from the top.
	 */
	public float screenX, screenY, screenWidth,screenHeight;

	/**
	 * Offset in reference units added to texture draws and mirrored by a modelview translation in
	 * advanceCursor.
	 */
	public float cursorX, cursorY;
	public float originX,originY;
	
	/**
	 * Applied to the projection matrix in resetView only.
	 */
	public float translateX;
	public float translateY;

	/**
	 * True after enterViewport, false after resetView; texture draws then clip by hand through
	 * clipRegion.
	 */
	public boolean transformed;
	public float[] vertices = new float[12];
	/**
	 * Four RGBA entries, one per vertex of a quad.
	 */
	public float[] colors = new float[16];
	/**
	 * Current color as 0-255 RGBA, opaque black by default.
	 */
	public int[] color = {0,0,0,255};

	/**
	 * Factor applied by layoutBox when alignment bit 0x10 is set.
	 */
	public float extraScale = 1f;
	
	/**
	 * Reference-to-pixel factor used by layoutBox and enterViewport.
	 */
	public float scale=1.0f;
	public float baseScale=1.0f;
	
	/**
	 * Sub-pixel parts dropped when enterViewport truncates the viewport to ints; drawPrimitive
	 * adds them back to vertex positions.
	 */
	public float fractionX;
	public float fractionY;
	/**
	 * Output of layoutBox in window coordinates with Y up, later shifted by the cursor and trimmed
	 * by clipRegion.
	 */
	public float layoutX, layoutY, layoutWidth, layoutHeight;
	/**
	 * Compared against layout coordinates in intersectsClip, so it must be in the same window
	 * space.
	 */
	public Rect clipRect;
	
	/**
	 * Multiplier applied on top of color for primitives and textures.
	 */
	public float[] fillColor = new float[4];
	/**
	 * One saved RGB level: a second pushColor before restoreColor overwrites the first save.
	 */
	public float[] savedColor = new float[3];

	public GestureTracker gameSystem;

    public GL10 gl;
	
	/**
	 * Indexed by slot numbers taken from the node list; each entry's texture belongs to one cache
	 * key.
	 */
	public Glyph[] glyphs;

	/**
	 * keys and slots stay the same length, with index i of one matching index i of the other.
	 */
	public ArrayList<String> keys;
	public ArrayList<Integer> slots;

	final int GLYPH_CACHE_CAPACITY = 128;

	public CacheNode lruSentinel;
	/**
	 * Sized one larger than the glyph table.
	 */
	public CacheNode[] nodes = new CacheNode[GLYPH_CACHE_CAPACITY + 1];
	public CacheNode lruHead;// LRU 캐시 전용 필드
/**
 * Allocates direct buffers in native byte order, since GL reads their raw bytes; none of the cache
 * lists are created here.
 */
public TextRenderer(){
	int i;

	glyphs=new Glyph[GLYPH_CACHE_CAPACITY];

	paint = new Paint();
	paint.setAntiAlias(true);
	for (i = 0; i< floatBufferSizes.length; i++) {
		floatByteBuffers[i] = ByteBuffer.allocateDirect(floatBufferSizes[i]);
		floatByteBuffers[i].order(ByteOrder.nativeOrder());
		floatBuffers[i] = floatByteBuffers[i].asFloatBuffer();
	}
	for (i = 0; i < indexBufferSizes.length; i++) {
		shortByteBuffers[i] = ByteBuffer.allocateDirect(indexBufferSizes[i]);
		shortByteBuffers[i].order(ByteOrder.nativeOrder());
		shortBuffers[i] = shortByteBuffers[i].asShortBuffer();
	}
}


	/**
	 * Restores a full-window viewport and an orthographic projection that fits the design size
	 * while keeping the window's aspect ratio.
	 */
	public void resetView(){
		screenX = 0f;
		screenY = 0f;
		screenWidth = viewWidth;
		screenHeight = viewHeight;
		
		fractionX = 0f;
		fractionY = 0f;
		// GL puts the viewport origin at the bottom, so a top-down screenY becomes viewHeight -
		// screenHeight - screenY, which is 0 here.
		gl.glViewport((int) screenX, (int) (viewHeight - screenHeight - screenY), (int) screenWidth, (int) screenHeight);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The axis with the smaller ratio is fixed to its design size and the other grows; a
		// 1080x2400 window with a 720x1280 design gives a=1.5, b=1.875, so viewW=720 and
		// viewH=720*2400/1080=1600.
		float a = screenWidth / designWidth;
		float b = screenHeight / designHeight;
		float viewW, viewH;
		if (a < b) {
			viewW = (float) designWidth;
			viewH = viewW * screenHeight / screenWidth;

			   				
		} else {
			viewH = (float) designHeight;
			viewW = viewH * screenWidth / screenHeight;

		    				
		}
		
		gl.glOrthof(0, viewW, 0, viewH, -100, 100);
		gl.glTranslatef(translateX,translateY,0);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		transformed = false;
	
	}

	
	public void drawPrimitive(int type, int vertexCount) {
		int i;
		// RGB is premultiplied by color alpha to match enableAlphaBlend; for color (255,128,0,128)
		// and fillColor all 1, alpha is 0.502 and the result is about (0.502, 0.252, 0, 0.502).
		float alpha=color[3] / 255f;
		for (i = 0; i<4; ++i) {
			colors[i*4+0]=color[0] / 255f * fillColor[0]*alpha;
			colors[i*4+1]=color[1] / 255f * fillColor[1]*alpha;
			colors[i*4+2]=color[2] / 255f * fillColor[2]*alpha;
			colors[i*4+3]=color[3] / 255f * fillColor[3];
	
		}
		
		// vertexCount counts floats, not vertices (drawLine passes 6, fillRect 12); x entries get
		// fractionX and y entries lose fractionY, changing vertices in place.
		for(i = 0; i < vertexCount; i++) {
			switch (i % 3) {
			case 0:
				vertices[i] += fractionX;
				break;
			case 1:
				
				vertices[i] -= fractionY;
				break;
			}
		}
		
		// Texturing is turned off so the color array is not modulated by a bound texture, and is
		// turned back on at the end for the texture draw path.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl. glBindTexture(GL10.GL_TEXTURE_2D, 0);
		
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(vertices, 2));
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, toFloatBuffer(colors, 3));
		
		gl.glPushMatrix();
		
		// 0 draws an outlined quad with corner points, 1 a filled quad, 2 and 3 an outline or fan
		// over 100 points, 4 a single line.
		switch (type) {
		case 0:
			gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 4);
		
			break;
		case 1:
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			break;
		case 2:
			gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 100);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
			break;
		case 3:
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 100);
			
			break;
		case 4:
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
			break;
		}
		
		gl.glPopMatrix();
		
		// With the color array off again, later glColor4f calls set the color for texture draws.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Writes the array from the buffer's current position, then rewinds it so the next call starts
	 * at 0 again; an array longer than the buffer throws BufferOverflowException. Calling position
	 * through Buffer binds to a method present on every runtime.
	 */
	public static FloatBuffer toFloatBuffer(float[] array, int bufferIdx) {
		FloatBuffer buffer = floatBuffers[bufferIdx];
		buffer.put(array);
		((Buffer) buffer).position(0);
		return buffer;
	}

	public void setRgb(int r, int g, int b) {
		setRgba(r, g, b, color[3]);
	}
	
	/**
	 * Each channel must be 0-255; a larger value spills into the next byte of the packed paint
	 * color.
	 */
	public void setRgba(int r, int g, int b, int a) {
		color[0]=r;
		color[1]=g;
		color[2]=b;
		color[3]=a;
		
		paint.setColor(a<<24|r<<16|g<<8|b);
	}
	/**
	 * Takes a packed 0xAARRGGBB value, splits it into color and passes it unchanged to the paint.
	 */
	public void setArgb(int c) {
	    int r = (c >> 16) & 0xFF;
	  int	g = (c >> 8) & 0xFF;
		int b = (c >> 0) & 0xFF;
		int a = (c >> 24) & 0xFF;
		color[0]=r;
		color[1]=g;
		color[2]=b;
		color[3]=a;
		
		paint.setColor(c);
	}
	   /**
	    * Returns the old alpha so a caller can restore it after a translucent draw.
	    */
	   public int setAlpha(int a){
		   int r = color[0];
		   int g = color[1];
	       int b = color[2];
	           
		   int old=color[3];
	       setRgba(r,g,b,a);
	       
	       return old;
	   }
	   
/**
 * Writes layoutX/Y/Width/Height; with handleScale true the inputs are in reference units with Y
 * down, and the result is in window pixels with Y up.
 */
public final void layoutBox(float x, float y, float w, float h, int alignment, boolean handleScale) {
	
		// layoutY becomes the box's bottom edge in Y-up space; with refHeight 480, y=50 and h=20
		// it is 410.
		if (handleScale) {
			layoutX = x + offsetX + originX;
			layoutY = refHeight - y - h - offsetY;
		} else {
			layoutX = x;
			layoutY = y;
		}
		
		layoutWidth = w;
		layoutHeight = h;
		
		// Bit 4 anchors at the right edge, 8 at the bottom, 1 and 2 center; Y is added here
		// because up is positive after the flip. With x=100, w=40 and bit 1, layoutX becomes 80,
		// then 160 at scale 2.
		if (handleScale) {
			
			if ((alignment & 4)!=0) {
				layoutX -= layoutWidth;
			}
			if ((alignment & 8)!=0) {
				layoutY += layoutHeight;
			}
			if ((alignment & 1)!=0) {
				layoutX -= layoutWidth / 2;
			}
			if ((alignment & 2)!=0) {
				layoutY += layoutHeight / 2;
			}
		} else {
			
			// Without the flip, vertical anchoring subtracts instead.
			if ((alignment & 4)!=0) {
				layoutX -= layoutWidth;
			}
			if ((alignment & 8)!=0) {
				layoutY -= layoutHeight;
			}
			if ((alignment & 1)!=0) {
				layoutX -= layoutWidth / 2;
			}
			if ((alignment & 2)!=0) {
				layoutY -= layoutHeight / 2;
			}
		}
		
		// Grows the box by extraScale, shifting it so the anchor chosen by bits 4, 1 and 2 stays
		// put.
		if ((alignment & 0x10)!=0) {
			float oldWidth = layoutWidth;
			float oldHeight = layoutHeight;
			layoutWidth *= extraScale;
			layoutHeight *= extraScale;
			
			if ((alignment & 0)!=0) {
				layoutY += layoutHeight - oldHeight;
			}
			if ((alignment & 4)!=0) {
				layoutX -= layoutWidth - oldWidth;
			}
			if ((alignment & 1)!=0) {
				layoutX -= (layoutWidth - oldWidth) / 2;
			}
			if ((alignment & 2)!=0) {
				layoutY -= (layoutHeight - oldHeight) / 2;
			}
		}
		
		// Bit 0x20 enlarges the box by a fraction of a unit on each side.
		if ((alignment & 0x20)!=0) {

			layoutWidth += 0.7f;
			layoutHeight += 0.6f;
			layoutX -= 0.6f;
			layoutY -= 0.6f;
		}
		
		// Scaling comes last, so every offset above stays in reference units.
		if (handleScale) {
			layoutX *= scale;
			layoutY *= scale;
			layoutWidth *= scale;
			layoutHeight *= scale;
		}
	}

	/**
	 * Keeps the field, used in cache keys, in step with the paint.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		paint.setTextSize(textSize);
	}
	


	
	 /**
	  * Trims the layout box to the current sub-viewport and shrinks the texture rectangle by the
	  * same proportion. The int texture values take truncated float products through compound
	  * assignment.
	  */
	 public final int[] clipRegion(int texX, int texY, int texW, int texH) {
        // Each value is the gap between a box edge and the matching viewport edge; negative means
        // the box overhangs that side. Y values use Y-up coordinates, with the viewport top at
        // viewHeight - screenY.
        float clipX = layoutX - screenX;
        float clipEndX = (screenX + screenWidth) - (layoutX + layoutWidth);
        float clipY = viewHeight - screenY - (layoutY + layoutHeight);
        float clipEndY = layoutY - (viewHeight - (screenY + screenHeight));
        float scaleX = texW / layoutWidth;
        float scaleY = texH / layoutHeight;
        // With layoutX 90, screenX 100, width 40 and texW 20, clipX is -10 and scaleX 0.5, so the
        // box starts at 100 with width 30 and the texture gains 5 on the left and keeps width 15.
        if (clipX < 0) {
        	
            layoutWidth += clipX;
            texX -= clipX * scaleX;
            texW += clipX * scaleX;
            layoutX -= clipX;
        }
        if (clipEndX < 0) {
        	
            layoutWidth += clipEndX;
            texW += clipEndX * scaleX;
        }
        if (clipY < 0) {
        	
            layoutHeight += clipY;
            texY -= clipY * scaleY;
            layoutY = viewHeight - screenY - layoutHeight;
            layoutHeight -= 0.9999f;
            texH += clipY * scaleY;
        }
        if (clipEndY < 0) {
        	
            layoutHeight += clipEndY;
            layoutY -= clipEndY + 0.9999f;
            texH += clipEndY * scaleY;
        }
        
        // Returned in crop-rect form: origin at the bottom row and negative height.
        return new int[]{texX, texY + texH, texW, -texH};
    }

	
	/**
	 * Texture draws pick up cursorX/Y directly because glDrawTexfOES ignores the matrix stack; the
	 * translation moves primitives the same way, with vadv negated for Y up.
	 */
	public void advanceCursor(int adv, int vadv) {
		cursorX += adv;
		cursorY += vadv;

		gl.glTranslatef(adv,-vadv,0);
		
	}
	/**
	 * Only RGB is restored; fillColor[3] is left as is.
	 */
	public void restoreColor() {
		fillColor[0] = savedColor[0];
		fillColor[1] = savedColor[1];
		fillColor[2] = savedColor[2];
	}
	public void initFullRect(GameSurfaceView gv) {
		setFullRect(gv,0);
	}
	
	
	/**
	 * Requests a capture of the whole window by setting fields on the view; the view acts on them.
	 */
	public void setFullRect(GameSurfaceView gv_,int index) {
		gv_. captureIndex = index;
		gv_. captureRequested = true;
		gv_. captureX = 0;
		gv_. captureY = 0;
		gv_. captureWidth = viewWidth;
		gv_. captureHeight = viewHeight;
	}

	/**
	 * Converts a reference-space rect to window pixels with a bottom-left origin; view 1080x1920
	 * and reference 540x960 map (10,20,100,50) to x 20, y 1920-(40+100)=1780, width 200, height
	 * 100.
	 */
	public void setRect(GameSurfaceView gv_,int x, int y, int w, int h) {
        gv_. captureIndex = 0;
        
        float vw = viewWidth;
        float vh = viewHeight;
        int ph = (int) (h * vh / refHeight);
        gv_. captureRequested = true;
        gv_. captureX = (int) (x * vw / refWidth);
        gv_. captureY = viewHeight - ((int) (y * vh / refHeight) + ph);
        gv_. captureWidth = (int) (w * vw / refWidth);
        gv_. captureHeight = ph;
    }
		
	/**
	 * Saves the current RGB before replacing it; restoreColor brings it back.
	 */
	public void pushColor(float r, float g, float b) {
		savedColor[0] = fillColor[0];
		savedColor[1] = fillColor[1];
		savedColor[2] = fillColor[2];
		fillColor[0] = r;
		fillColor[1] = g;
		fillColor[2] = b;
	}
	
	

	
	
	public void drawTexture(Glyph glyph, int texX, int texY, int texW, int texH, float x,
			float y, int alignment) {
		
		drawTextureRegion(glyph, texX, texY, texW, texH, x, y, texW, texH, alignment);
		
	}
	/**
	 * Scales position about (sx,sy), applies alignment to the scaled size here, then clears the
	 * low four alignment bits so layoutBox does not align again.
	 */
	public void drawTextureScaled(Glyph glyph, int texX, int texY, int texW, int texH, float x,
			float y, int alignment, float sx, float sy, float scale) {
		// With sx 100, x 120 and scale 2, drawX is 140.
		float drawX = sx + scale * (x - sx);
	    float drawY = sy + scale * (y - sy);
		
		if ((alignment & 4)!=0) {
			drawX -= texW * scale;
		}
		if ((alignment & 8)!=0) {
			drawY -= texH * scale;
		}
		
		if ((alignment & 1)!=0) {
			drawX -= texW * scale / 2;
		}
		if ((alignment & 2)!=0) {
			drawY -= texH * scale / 2;
		}
		
		drawTextureRegion(glyph, texX, texY, texW, texH, drawX, drawY, texW * scale, texH
				* scale, alignment & ~0xF);
		
	}
	
	/**
	 * Draws the glyph at its own pixel width and height in reference units.
	 */
	public void drawGlyph(Glyph glyph, float x, float y, int alignment) {
		if (glyph == null)
			return;
		drawGlyphAt(glyph, x, y, glyph.width, glyph.height, alignment);
	}
	
	
	public void drawGlyphAt(Glyph glyph, float x, float y, float w, float h, int alignment) {
			
        layoutBox(x, y, w, h, alignment, true);
        // Cursor is added after layoutBox, so it is multiplied by scale but not affected by
        // alignment.
        layoutX += cursorX * scale;
        layoutY -= cursorY * scale;
		
		// Skips all GL work for boxes wholly outside clipRect.
		if (!intersectsClip(layoutX, layoutY, layoutX + layoutWidth, layoutY + layoutHeight)) {
			
		    return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glyph.textureId);
		float alpha=color[3] / 255f;
		// Premultiplied like drawPrimitive's colors; the texture is modulated by this color.
		gl.glColor4f(fillColor[0] * alpha, fillColor[1] * alpha, fillColor[2] * alpha, alpha);
		
		
		// The crop starts at the glyph's last row with a negative height, so rows are sampled in
		// reverse order.
		int[] textureCrop=new int[]{0, glyph.height, glyph.width, -glyph.height};
		// glDrawTexfOES draws in window coordinates, so the full viewport is set and clipRegion
		// trims the box to the sub-viewport by hand.
		if(transformed){
			  gl.glViewport(0,0 , viewWidth, viewHeight);
		         textureCrop=clipRegion(0,0, glyph.width, glyph.height);
		}
		// Bits 0x40 and 0x80 mirror the crop by moving its origin to the far edge and negating its
		// extent.
		if((alignment & 0x40)!=0){
			textureCrop[0]+=textureCrop[2];
			textureCrop[2]*=-1;
		}
		if((alignment & 0x80)!=0){
			textureCrop[1]+=textureCrop[3];
			textureCrop[3]*=-1;
		}

		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
	    
	    // Bit 0x100 switches to an inverting blend for this draw only, then premultiplied alpha
	    // blending is restored.
	    if ((alignment & 0x100) != 0) {
    		gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE_MINUS_SRC_COLOR);
	    }

	    ((GL11Ext) gl).glDrawTexfOES(layoutX, layoutY, 0, layoutWidth, layoutHeight);
			
			if ((alignment & 0x100) != 0) {
                  enableAlphaBlend();
              }
		
		if(transformed){
			 gl.glViewport((int) screenX, (int) (-screenHeight - screenY + viewHeight), (int) screenWidth, (int) screenHeight);
		
		}
		
		// Resets to white so later draws are not tinted by this one.
		gl.glColor4f(1f, 1f, 1f, 1f);  
		
	}

    /**
     * Same flow as drawGlyphAt, but with a caller-given texture rectangle and output size; flips
     * are applied before clipping.
     */
    public void drawTextureRegion(Glyph glyph, int texX, int texY, int texW, int texH, float x,
			float y, float w, float h, int alignment) {
			
		layoutBox(x, y, w, h, alignment, true);
        layoutX += cursorX * scale;
        layoutY -= cursorY * scale;
		
		if (!intersectsClip(layoutX, layoutY, layoutX + layoutWidth, layoutY + layoutHeight)) {
			
			    return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glyph.textureId);
		float alpha=color[3] / 255f;
		gl.glColor4f(fillColor[0] * alpha, fillColor[1] * alpha, fillColor[2] * alpha, alpha);
		
		
		int[] textureCrop=new int[]{texX, texY + texH, texW, -texH};
		if((alignment & 0x40)!=0){
			textureCrop[0]+=textureCrop[2];
			textureCrop[2]*=-1;
		}
		if((alignment & 0x80)!=0){
			textureCrop[1]+=textureCrop[3];
			textureCrop[3]*=-1;
		}
		// The crop is converted back to top-left and height form, so flips survive clipping.
		if(transformed){
			  gl.glViewport(0,0 , viewWidth, viewHeight);
		         textureCrop=clipRegion(textureCrop[0],textureCrop[1] + textureCrop[3], textureCrop[2], -textureCrop[3]);
		}

		// Uses the float version of the crop-rect parameter.
		float[] cropF = new float[]{textureCrop[0], textureCrop[1], textureCrop[2], textureCrop[3]};
		((GL11) gl).glTexParameterfv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropF, 0);
	    
	    if ((alignment & 0x100) != 0) {
    		gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE_MINUS_SRC_COLOR);
	    }

		((GL11Ext) gl).glDrawTexfOES(layoutX, layoutY, 0, layoutWidth, layoutHeight);

			
			if ((alignment & 0x100) != 0) {
                  enableAlphaBlend();
              }
		
		if(transformed){
			 gl.glViewport((int) screenX, (int) (-screenHeight - screenY + viewHeight), (int) screenWidth, (int) screenHeight);
		
		}
		
		gl.glColor4f(1f, 1f, 1f, 1f);  

}
	/**
	 * Null and empty strings draw nothing; any other string is cached first, then drawn from its
	 * slot.
	 */
	public void drawText(String str, float x, float y, int alignment) {
		if (str == null || str.equals("")){
			return;
		}
			
		int glyphIndex = cacheGlyph(str);
		drawGlyph(glyphs[glyphIndex], x, y, alignment);
	}
	
	/**
	 * Fills the whole reference area with the current color, offset so it starts at the window
	 * corner.
	 */
	public void drawBackground(){
		enableAlphaBlend();
        fillRect(-offsetX, -offsetY, refWidth, refHeight);
	}

	/**
	 * Premultiplied alpha blending, matching the colors built in drawPrimitive and drawGlyphAt.
	 */
	public final void enableAlphaBlend(){
   		gl. glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	/**
	 * Y is negated because the projection has Y up; the 6 is a float count for two vertices.
	 */
	public void drawLine(float x1, float y1, float x2, float y2) {
		vertices[0] = x1;
		vertices[1] = -y1;
		vertices[2] = 0;
		vertices[3] = x2;
		vertices[4] = -y2;
		vertices[5] = 0;
		
		drawPrimitive(4, 6);
	}

	
	/**
	 * Vertices go top-left, bottom-left, top-right, bottom-right, the zigzag order a triangle
	 * strip needs to form two triangles.
	 */
	public void fillRect(float x1, float y1, float w, float h) {
		vertices[0] = x1;
		vertices[1] = -y1;
		vertices[2] = 0;
		vertices[3] = x1;
		vertices[4] = -y1 - h;
		vertices[5] = 0;
		vertices[6] = x1 + w;
		vertices[7] = -y1;
		vertices[8] = 0;
		vertices[9] = x1 + w;
		vertices[10] = -y1 - h;
		vertices[11] = 0;
		
		drawPrimitive(1, 12);
	
	}
    
    /**
     * Points are spaced 2π / triangleCount apart; angle is in radians.
     */
    public void fillCircleVertices(float[] vertices, int triangleCount, float x1, float y1,
                                       float radius) {
		// vertices needs at least 3 * triangleCount entries; Y is negated as in fillRect, and z is
		// 2, inside the -100..100 ortho depth range.
		for (int j = 0; j < triangleCount; j++) {
			float angle = (float) (6.283185307179586D * j / triangleCount);
			vertices[(j * 3)] = ((float) (x1 + radius * Math.cos(angle)));
			vertices[(j * 3 + 1)] = ((float) (-y1 + radius * Math.sin(angle)));
			vertices[(j * 3 + 2)] = 2.0F;
		}
	}

	/**
	 * Makes a sub-viewport from a reference rect: the viewport is in pixels, the projection in
	 * reference units, and transformed is set so texture draws clip to it.
	 */
	public void enterViewport(int viewportX, int viewportY, int viewportW, int viewportH) {
       	viewportX += originX;
    	viewportY += originY;
        screenX = (viewportX + offsetX) * scale;
        screenY = (viewportY + offsetY) * scale;
        screenWidth = viewportW * scale;
        screenHeight = viewportH * scale;

        // screenX 10.6 gives a viewport at 10 and fractionX 0.6; fractionY holds the part the Y-up
        // viewport origin loses to truncation.
        fractionX = screenX - (int) screenX;
        fractionY = (int) (-screenHeight - screenY + viewHeight) - (-screenHeight - screenY + viewHeight);	

        gl.glViewport((int) screenX, (int) (-screenHeight - screenY + viewHeight), (int) screenWidth, (int) screenHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
       // After the translation a primitive at (viewportX, -viewportY), origin already added, lands
       // at the projection's top-left corner (0, viewportH).
       gl.glOrthof(0, viewportW, 0, viewportH, -100, 100);
        gl.glTranslatef(-viewportX, viewportY+viewportH, 0);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        
        transformed = true;
       
    }
  
	/**
	 * Corners may come in any order; a box is rejected only when it lies wholly beyond one side,
	 * so touching an edge still counts as intersecting.
	 */
	public final boolean intersectsClip(float x1, float y1, float x2, float y2) {
		if (x1 > x2) {
			float tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y1 > y2) {
			float tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		if (x1 > clipRect.right)
			return false;
		if (x2 < clipRect.left)
			return false;
		if (y1 > clipRect.bottom)
			return false;
		if (y2 < clipRect.top)
			return false;
		return true;
	}

    
	/**
	 * Cache key covers text, RGB and text size but not alpha, so an alpha change reuses the same
	 * texture and alpha is applied at draw time through glColor4f. keys and slots are parallel
	 * lists with the most recent entry at index 0. The constructor sets neither these nor
	 * lruSentinel, lruHead or gameSystem; they must be assigned before the first call.
	 */
	public final int cacheGlyph(String str) {
        // RGB and size go into the key, so the same string in another color or size gets its own
        // texture.
        String cacheKey = str + ",r=" + color[0] + ",g=" + color[1] + ",b=" + color[2]
            + ",fsize=" + textSize;
        int index = keys.contains(cacheKey)?keys.indexOf(cacheKey):-1;
        
        int glyphIndex = 0;
        
        if (index < 0) {
            // Runs when 127 keys are held, so the list never exceeds 127; the entry at index 126
            // is the oldest, and its texture and glyph are freed.
            if (keys.size() + 1 >= GLYPH_CACHE_CAPACITY) {
            	
                keys.remove(GLYPH_CACHE_CAPACITY - 2);
                int evictedIndex = slots.get(GLYPH_CACHE_CAPACITY - 2);
                slots.remove(GLYPH_CACHE_CAPACITY - 2);
               
                if (glyphs[evictedIndex].textureId != 0) {
                    int[] textures = new int[1];
                    textures[0] = glyphs[evictedIndex].textureId;
                    gl.glDeleteTextures(1, textures, 0);
                }
                glyphs[evictedIndex].release();
                
                // Moves the node for the freed slot to just after the sentinel, so that slot is
                // the next one handed out.
                CacheNode current = lruHead.next;
                while (current != lruSentinel) {
                    if (current.slot == evictedIndex) {
                        
                        CacheNode prev = current.prev;
                        prev.next = current.next;
                        current.next.prev = prev;
                        
                        current.prev = lruSentinel;
                        current.next = lruSentinel.next;
                        lruSentinel.next = current;
                        current.next.prev = current;
                        
                        break;
                    }
                    current = current.next;
                }
            }
        	// The new key takes the slot of the node after the sentinel; that node then moves to
        	// the tail so the following miss gets a different slot.
        	keys.add(0, cacheKey);
                   
            glyphIndex = lruSentinel.next.slot;
            slots.add(0, glyphIndex);
            
            // 센티널 바로 뒤의 노드를 리스트 끝(센티널 앞)으로 옮김
            CacheNode newNode = lruSentinel.next;
            CacheNode alreadyLinked = newNode.next;
            
            CacheNode tail = lruSentinel.prev;
            tail.next = newNode;
            newNode.prev = tail;
            newNode.next = lruSentinel;
            lruSentinel.prev = newNode;
            lruSentinel.next = alreadyLinked;
            alreadyLinked.prev = lruSentinel;

            // Size and alignment are set on the shared paint; the glyph bitmap is only a drawing
            // source.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            // When mode is above 1 the text is drawn opaque, with alpha applied at draw time, and
            // the paint's alpha is put back afterwards.
            if(gameSystem.mode>1){
            	paint.setColor(255<<24|color[0]<<16|color[1]<<8|color[2]);
        	
            }
            paint.setTextAlign(Paint.Align.LEFT);
            glyphs[glyphIndex] = new Glyph(str, paint);            
            glyphs[glyphIndex].textureId = gameSystem.uploadTexture(glyphs[glyphIndex].bitmap);
        	// The bitmap is recycled after upload; the glyph keeps only its texture id and sizes.
        	glyphs[glyphIndex].bitmap.recycle();
        	if(gameSystem.mode>1){
        		paint.setColor(color[3]<<24|color[0]<<16|color[1]<<8|color[2]);
            	
            }
            
        } else {
	
            // A hit moves the key and slot to the front of both lists; the node ring is left
            // unchanged.
            keys.remove(index);
	        keys.add(0, cacheKey);
	        
	        glyphIndex = slots.get(index);
	        slots.remove(index);
	        slots.add(0, glyphIndex);
            
        }
        return glyphIndex;
    }

   /**
    * Measures with a fresh paint holding only anti-aliasing and textSize, and truncates to int.
    */
   public int measureText(String str) {
		return (int) createPaint().measureText(str);
	}
   

	public Paint createPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(textSize);
		
		return p;
	}
	/**
	 * Like measureText, but at any size, without touching textSize.
	 */
	public int measureTextAtSize(String str, int size){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
 
		p.setTextSize(size);

		return (int)(p.measureText(str));
	}
}
