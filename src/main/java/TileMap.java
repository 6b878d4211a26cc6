/*
 * Loads a vertically scrolling tile map from /res/mapdata.map and draws the visible part through
 * two 176 x 320 off-screen images. The constructor reads the header of per-section column and row
 * counts. loadMap then reads the tile image table, creates the buffers and fills groundTiles from
 * six consecutive sections, so it must run before render. render clamps the camera, draws every
 * visible tile on the first call, and afterwards redraws only edge strips over the shifted
 * previous frame. The map state is static, and CombatUnit reads scrollY, targetY and pixelHeight
 * directly.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a 176 x 320 view; the 88 and 160 used throughout are half of those sizes.
 */
public final class TileMap implements Actor {

	/**
	 * Indexed [row][col]. Values of 0 or below draw nothing, and a positive value t draws image
	 * tileImageIndex[2(t-1)].
	 */
	public static byte[][] groundTiles;

	  public static int mapCols;//Map columns horizontally
	  
	  public static int mapRows;//Map rows
	  
	  public static int tileWidth = 16;//Tile width
	  
	  public static int tileHeight = 16;//Tile height
	  
	  public int viewTilesX;//The maximum number of tiles that can be displayed on the screen horizontally
	  
	  public int viewTilesY;//The maximum number of tiles that can be displayed vertically
	  
	  public static int pixelWidth;//Pixel width of the map
	  
	  public static int pixelHeight;//Pixel height of the map
	  
	  public static int viewCols;//How many tiles need to be drawn horizontally
	  
	  public static int viewRows;//How many tiles need to be drawn vertically
	  
	  /**
	   * Set from loadMap's start position. CombatUnit stops following the scroll once targetY
	   * reaches pixelHeight - 160.
	   */
	  public static int targetX = 0;
	  
	  public static int targetY = 0;

	  /**
	   * Scroll position of the previous frame; drawScrolledTiles uses the difference to choose
	   * which edge to redraw.
	   */
	  public static int lastCameraX = 0;

	  public static int lastCameraY = 0;

	  /**
	   * Two bytes per section: columns, then rows.
	   */
	  public byte[] header = null; // Map file header

	  /**
	   * Top-left of the view in map pixels, set by render each frame.
	   */
	  public static int scrollX;//Where you start drawing the map horizontally

	  public static int scrollY;

	  /**
	   * Composed each frame and copied into frontBuffer, which is shown and kept as the previous
	   * frame for shifting.
	   */
	  private Image backBuffer;//double buffering

	  private Image frontBuffer;

	  /**
	   * True until the first full draw; setting it again forces a full repaint.
	   */
	  public boolean needsFullRedraw = true;

	  public Graphics bufferGraphics;

	  public Graphics frontGraphics;

	  /**
	   * mapIndex here is already a section index. The method skips itemOffsets[2 * mapIndex + 1]
	   * bytes, then reads a short count followed by that many shorts. On an IO error the table
	   * stays null or partly filled.
	   */
	  private static void loadItemTable(int mapIndex) {
	         GameData.tileImageIndex = null;
	         InputStream in = TileMap.class.getResourceAsStream("/res/mapdata.item.bin");
	         DataInputStream data = new DataInputStream(in);
	         short count = 0;

	         try {
	            data.readFully(new byte[GameData.itemOffsets[1 + (mapIndex << 1)]]);
	            GameData.tileImageIndex = new short[count = data.readShort()];
	            for(int i = 0; i < count; ++i) {
	               GameData.tileImageIndex[i] = data.readShort();
	            }

	            in.close();
	         } catch (IOException e) {
	            ;
	         }
	      }
	  
	  public TileMap() {
	    // Load map information
	    readHeader("/res/mapdata.map");
	    
	    // Rounds up to whole tiles: 176 / 16 = 11 and 320 / 16 = 20. One more tile each way covers
	    // the partial tile at a scroll offset, giving 12 x 21.
	    viewTilesX = 176 / tileWidth;
	    viewTilesY = 320 / tileHeight;
	    if (176 % tileWidth != 0) {
	      viewTilesX += 1;
	    }
	    if (320 % tileHeight != 0) {
	      viewTilesY += 1;
	    }
	    viewCols = viewTilesX + 1;
	    viewRows = viewTilesY + 1;
	  }
	  
	  public final void loadMap(String path, int mapIndex, int startX, int startY) {
		  // Map m covers sections 6m to 6m+5. The map is as wide as the first section and as tall
		  // as all six together, e.g. six 64-row sections give 384 rows and 6144 pixels.
		  loadItemTable(mapIndex *= 6);
		    createBuffers();
		    targetX = startX;
		    targetY = startY;
		    //Open the specified map file and start loading the map
		    InputStream in = TileMap.class.getResourceAsStream(path);
		    
		    mapCols = header[2 * mapIndex];
		    mapRows = header[2 * mapIndex + 1] + header[2 * (mapIndex + 1) + 1] + header[2 * (mapIndex + 2) + 1] + header[2 * (mapIndex + 3) + 1] + header[2 * (mapIndex + 4) + 1] + header[2 * (mapIndex + 5) + 1];
		    pixelWidth = mapCols * tileWidth;
		    pixelHeight = mapRows * tileHeight;
		    groundTiles = new byte[mapRows][mapCols];
		    
		    int dataOffset = 0;
		    // skip the data of all preceding sections
		    for(int i = 1; i <= mapIndex; ++i){
		    	// Each earlier section takes cols * rows * 2 bytes, because its ground layer is
		    	// followed by a second layer of equal size that the loop below discards; 11
		    	// columns by 64 rows take 1408 bytes.
		    	dataOffset += 2 * header[2 * (i - 1)] * header[2 * (i - 1) + 1];
		    }
		    // The extra 1 + header.length bytes are the count byte and the pairs that readHeader
		    // consumed.
		    int skip = dataOffset + (1 + header.length);
		    
		    try {
		           new DataInputStream(in).readFully(new byte[skip]);
		        } catch (IOException e) {
		           System.out.println("loadMap-1" + e.toString());
		        }

		        // Each section is read as 64 ground rows, then 64 rows of the second layer are
		        // read and dropped. Reading stops early when groundTiles has no rows left.
		        for(int section = 0; section < 6; ++section) {
		           int firstRow = section * 64 + 0;

		           for(int row = firstRow; row < groundTiles.length; ++row) {
		              for(int col = 0; col < groundTiles[0].length; ++col) {
		                 try {
		                    groundTiles[row][col] = (byte)in.read();
		                 } catch (Exception e) {
		                    System.out.println("loadMap1+m_ground" + e.toString());
		                 }
		              }

		              System.out.println("");
		              if(row == firstRow + 64 - 1) {
		                 break;
		              }
		           }

		           for(int skipRow = firstRow = section * 64 + 0; skipRow < groundTiles.length; ++skipRow) {
		              for(int col = 0; col < groundTiles[0].length; ++col) {
		                 try {
		                    in.read();
		                 } catch (IOException e) {
		                    ;
		                 }
		              }

		              if(skipRow == firstRow + 64 - 1) {
		                 break;
		              }
		           }
		        }

		        try {
		           in.close();
		        } catch (IOException e) {
		           System.out.println("loadMap-3" + e.toString());
		        }

	  }
	  
	  private void readHeader(String path) {
		    InputStream in = TileMap.class.getResourceAsStream(path);
		    //获取管卡数量,设置文件头信息
		    try {
		      // The count is a signed byte, and each section then supplies a column byte and a row
		      // byte.
		      byte count = (byte)in.read();
		      
		      header = new byte[count * 2];
		      
		      for(int i = 0; i < count; i=i+1) {
		        header[2 * i] = (byte)in.read();
		        header[2 * i + 1] = (byte)in.read();
		      }
		    } catch (IOException e) {
		        System.out.println("readMap-1" + e.toString());
		    } 
		    
		    try {
		      in.close();  
		    }
		    catch(IOException e){
		       System.out.println("readMap-2" + e.toString());   
		    }
		    
		  }

	  /**
	   * centerX and centerY are the camera centre in map pixels. For example, centerY 100 clamps
	   * to 160, giving scrollY 0, and centerY 500 gives scrollY 340, startRow 21 and offsetY 4.
	   */
	  public final void render(Graphics g, int centerX, int centerY, Image[] tiles) {
	      if(tiles != null) {
	         // Clamps the centre so the view never shows anything outside the map. A map narrower
	         // or shorter than the view is drawn from its top or left edge instead.
	         if(centerY < 160) {
	            centerY = 160;
	         }

	         if(centerY > pixelHeight - 160) {
	            centerY = pixelHeight - 160;
	         }

	         if(centerX < 88) {
	            centerX = 88;
	         }

	         if(centerX > pixelWidth - 88) {
	            centerX = pixelWidth - 88;
	         }

	         if(pixelWidth <= 176) {
	            centerX = 88;
	         }

	         if(pixelHeight <= 320) {
	            centerY = 160;
	         }

	         scrollY = centerY - 160;
	         scrollX = centerX - 88;
	         int startRow = scrollY / tileHeight;
	         int startCol = scrollX / tileWidth;
	         int offsetY = scrollY % tileHeight;
	         int offsetX = scrollX % tileWidth;

	         int row;
	         int col;
	         int drawX;
	         int drawY;
	         byte tile;
	         g.setColor(0);
	         g.fillRect(0, 0, 88, 160);
	         if(needsFullRedraw) {
	            for(row = 0; row < viewRows && row + startRow < mapRows; ++row) {
	               for(col = 0; col < viewCols && col + startCol < mapCols; ++col) {
	                  // Shifting by 4 multiplies by 16, matching tileWidth and tileHeight.
	                  drawX = (col << 4) - offsetX;
	                  drawY = (row << 4) - offsetY;
	                  if(groundTiles[row + startRow][col + startCol] > 0) {
	                     tile = groundTiles[row + startRow][col + startCol];
	                     // Tile t uses tileImageIndex[2(t-1)], so only even entries of that table
	                     // are read here.
	                     bufferGraphics.drawImage(tiles[GameData.tileImageIndex[(tile - 1 << 1)]], drawX, drawY, 0);
	                  }
	               }
	            }

	            needsFullRedraw = false;
	         } else {
	            drawScrolledTiles(scrollX, scrollY, startCol, startRow, offsetX, offsetY, tiles);
	         }

	         // The back buffer is copied to the front image, which is shown and also kept for next
	         // frame's shift.
	         frontGraphics.drawImage(backBuffer, 0, 0, 0);
	         g.drawImage(frontBuffer, 0, 0, 0);
	         setLastCamera(scrollX, scrollY);
	      }

	   }

	   private static void setLastCamera(int x, int y) {
	      lastCameraX = x;
	      lastCameraY = y;
	   }

	   private void createBuffers() {
	      this.backBuffer = Image.createImage(176, 320);
	      this.bufferGraphics = this.backBuffer.getGraphics();
	      this.frontBuffer = Image.createImage(176, 320);
	      this.frontGraphics = this.frontBuffer.getGraphics();
	   }

	   // Draws only the tiles on the side the camera moved towards, then shifts the previous frame
	   private void drawScrolledTiles(int cameraX, int cameraY, int startCol, int startRow, int offsetX, int offsetY, Image[] tiles) {
	      // Only columns 10 and 11 or 0 and 1, and rows 19 and 20 or 0 and 1, are redrawn. The
	      // camera must therefore move at most two tiles per frame for the exposed strip to be
	      // covered.
	      int deltaX = cameraX - lastCameraX;
	      int deltaY = cameraY - lastCameraY;
	      this.bufferGraphics.setColor(0, 0, 0);
	      this.bufferGraphics.setClip(0, 0, 176, 320);
	      // Cleared first, so empty cells in the exposed strip show black.
	      this.bufferGraphics.fillRect(0, 0, 176, 320);
	      int drawX;
	      int drawY;
	      byte tile;
	      // With no camera movement the cleared buffer simply receives the old frame at 0,0.
	      if(deltaX != 0 || deltaY != 0) {
	         int row;
	         int col;
	         // A camera moving right exposes the right edge, and one moving left exposes the left
	         // edge.
	         if(deltaX > 0) {
	            for(row = 0; row < viewRows && row + startRow < mapRows; ++row) {
	               for(col = 0; col + 10 < viewCols && col + 10 + startCol < mapCols; ++col) {
	                  drawX = (col + 10 << 4) - offsetX;
	                  drawY = (row << 4) - offsetY;
	                  if(groundTiles[row + startRow][col + 10 + startCol] > 0) {
	                     tile = groundTiles[row + startRow][col + 10 + startCol];
	                     this.bufferGraphics.drawImage(tiles[GameData.tileImageIndex[(tile - 1 << 1)]],drawX, drawY, 0);
	                  }
	               }
	            }
	         }else if(deltaX < 0) {
	            for(row = 0; row < viewRows && row + startRow < mapRows; ++row) {
	               for(col = 0; col < viewCols - 10 && col + startCol < mapCols; ++col) {
	                  drawX = (col << 4) - offsetX;
	                  drawY = (row << 4) - offsetY;
	                  if(groundTiles[row + startRow][col + startCol] > 0) {
	                     tile = groundTiles[row + startRow][col + startCol];
	                     this.bufferGraphics.drawImage(tiles[GameData.tileImageIndex[(tile - 1 << 1)]], drawX,drawY, 0);
	                  }
	               }
	            }
	         }

	         // A camera moving down exposes the bottom rows, and one moving up exposes the top
	         // rows.
	         if(deltaY > 0) {
	            for(row = 0; row + (viewRows - 2) < viewRows && row + (viewRows - 2) + startRow < mapRows; ++row) {
	               for(col = 0; col < viewCols && col + startCol < mapCols; ++col) {
	                  drawX = (col << 4) - offsetX;
	                  drawY = (row + (viewRows - 2) << 4) - offsetY;
	                  if(groundTiles[row + (viewRows - 2) + startRow][col + startCol] > 0) {
	                     tile = groundTiles[row + (viewRows - 2) + startRow][col + startCol];
	                     this.bufferGraphics.drawImage(tiles[GameData.tileImageIndex[(tile - 1 << 1)]], drawX,drawY, 0);
	                  }
	               }
	            }
	         }else if(deltaY < 0) {
	            for(row = 0; row < viewRows - (viewRows - 2) && row + startRow < mapRows; ++row) {
	               for(col = 0; col < viewCols && col + startCol < mapCols; ++col) {
	                  drawX = (col << 4) - offsetX;
	                  drawY = (row << 4) - offsetY;
	                  if(groundTiles[row + startRow][col + startCol] > 0) {
	                     tile = groundTiles[row + startRow][col + startCol];
	                     this.bufferGraphics.drawImage(tiles[GameData.tileImageIndex[(tile - 1 << 1)]], drawX,drawY, 0);
	                  }
	               }
	            }
	         }
	      }

	      this.bufferGraphics.setClip(0, 0, 176, 320);
	      // The old frame moves opposite to the camera. A camera 3 pixels lower draws it 3 pixels
	      // higher, so only the bottom 3-pixel strip of new tiles stays visible.
	      this.bufferGraphics.drawImage(this.frontBuffer, -deltaX, -deltaY, 0);
	   }

}
