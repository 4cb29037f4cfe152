/*
 * Runs a table-driven menu: paintMenu draws the current screen, update handles server replies and
 * key presses, and changeScreen moves between screens. screenItems and screenActions share the
 * same screen index. Entries 0 and 1 belong to the left and right soft keys, and entries from 2 on
 * belong to the list rows. startRequest sends a server request and shows screen 13 while it waits.
 * When ServerLink reports a complete reply, parseResponse scans its text through the shared
 * parsePos, and update picks the next screen from the error code and result code. Each handled key
 * flag in CarCanvas.keys is cleared so that a press acts once.
 */
package unnamed;

import boot.CarCanvas;
import boot.CarM;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;

/**
 * All state is static, so the CarCanvas and ServerLink code shares one menu through the public
 * fields.
 */
public final class GameMenu
{
	//Menu highlight color
	private static int highlightColor = 16770048;
	//Offset for parsing the server response
	private static int parsePos = 0;
	
	//Error code and associated message / URL to redirect to
	private static String errorCode;
	/**
	 * Filled by parseResponse from the "error_text" field, and shown as page text when the error
	 * code is not "0".
	 */
	public static String errorText;
	/**
	 * Set only when the error code is "2", otherwise null; the fire handler of screen 13 opens it
	 * in the platform browser.
	 */
	private static String url;
	
	//Key received from the server
	public static String scoreKey = "abs";
	
	//Set when the car selection was entered from the in-game menu
	private static boolean continuing = false;
	
	/**
	 * Set on screen 12 (false for item 0, true for item 1); it decides whether picking a player on
	 * screen 14 sends request 5 or request 2.
	 */
	private static boolean registerMode = false;
	//Is session already started
	public static boolean sessionStarted = false;
	//Is session already verified
	public static boolean sessionVerified = false;
	
	/**
	 * Row picked on screen 14; parseResponse puts this player's name at the head of each result-5
	 * text, so it must be set before that reply is parsed.
	 */
	public static int selectedIndex;
	//List of players loaded from server
	private static String[] playerNames;
	//List of players IDs
	public static String playerIds[];
	
	/**
	 * Kept in 0..10: the left key wraps 0 down to 10, and the right key wraps 10 up to 0 through
	 * modulo 11.
	 */
	public static int volume = 4;
	public static boolean soundEnabled = false;
	
	//Input data
	public static String loginName = "";
	/**
	 * phoneNumber and password are the starting text for InputDialog fields 1 and 2 on screens 10
	 * and 11.
	 */
	public static String phoneNumber = "";
	public static String password = "";
	
	/**
	 * Result texts built by parseResponse for result code 5; update shows only items[0].
	 */
	private static String[] items;
	
	//Number of items on screen 8
	public static int itemCount = 0;
	//Menu images array
	public static Image[] images = new Image[10];
	//Used to center menu
	public static int headerHeight = 100;
	//Current and total menu cursor
	public static int cursor = 0, itemTotal = 1, scrollOffset = 0, visibleRows = 0;
	//Current screen ID
	public static int screen = 8;
	//Per screen: left soft label, right soft label, then item text IDs
	public static final short[][] screenItems = {{-1, -1, 2, 4, 3, 5, 7}, {-1, 10, 26}, {24, 25, 12, 13, 15}, {-1, 25, 27},
			{22, 23, 29}, {22, 25, 30}, {22, 25, 65}, {22, 25, 19, 20, 21}, {-1, -1, -1, -1}, {22, 25, 32},
			{22, 25, 40, -12, 42, -11}, {22, -1, 41, -10}, {22, 25, 44, 43}, {-1, 25, -13}, {24, 25},
			{-1, -1, 8, 2, 4, 3, 5, 7}, {22, -1, 35}, {24, 25, 45, 46}, {-1, 25, 58}, {-1, 25, 57}, {60, 25, -14},
			{22, 25, -14}};
	
	//Per screen: target of the left key, target of the right key, then targets of the items
	public static final int[][] screenActions = {{-1, -1, 7, 1, 2, 3, 4, 4}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 7},
			{6, 0}, {0, -1}, {-1, 0}, {11, 0}, {-1, -1}, {-1, 0}, {-1, 12}, {-1, -1}, {-1, -1, 6, 7, 1, 2, 3, 4, 4},
			{-1, -1}, {-1, 12}, {-1, 12}, {-1, 12}, {-1, 12}, {11, 12}};

	//selected images by ID
	private static final int[] imageIds = {0, 1, 4, 6, 7, 8, 9};
	
	//Row height
	public static int rowHeight = 40;
	/**
	 * Loads each image in imageIds from "/<id+1>.png", so ID 4 comes from "/5.png". A failed load
	 * prints the trace and leaves that slot null. The TileMap definition, sheets and tile image
	 * are loaded next, and slot 2 is then filled with a cursor strip built in code.
	 */
	public static void loadImages()
	{
		for (int i = 0; i < imageIds.length; i++)
			try
			{
				images[imageIds[i]] = Image.createImage("/" + (imageIds[i] + 1) + ".png");
			} catch(IOException iOException)
			{
				iOException.printStackTrace();
			}
		TileMap.loadDefinition("f");
		TileMap.loadSheets("t");
		try
		{
			TileMap.tileImage = Image.createImage("/f.png");
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		//Semi-transparent grey strip for the cursor
		final int[] buffer = new int[960];
		// 960 = 48 × 20, one ARGB pixel per entry, which matches the size passed to
		// createRGBImage.
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0x80cccccc;
		// imageIds does not contain 2, so this strip is the only thing that fills slot 2;
		// paintMenu tiles it every 48 pixels to draw the cursor bar.
		images[2] = Image.createRGBImage(buffer, 48, 20, true);
		System.gc();
	}
	
	/**
	 * Set on screen 17 to true for any item but 0; soft-left on screen 10 then goes to password
	 * screen 11 instead of sending request 0.
	 */
	public static boolean ruleAccepted = false;
	/**
	 * Set by result code 4; item 0 on screen 12 then shows screen 18 instead of sending request 3.
	 */
	public static boolean guestMode = false;
	public static boolean playing;
	
	/**
	 * Draws the background, header, cursor bar, rows, soft labels, page text and (on screen 6) the
	 * car preview, and sets the CarCanvas.hitAreas bounds. itemTotal and visibleRows are
	 * recomputed here, and the cursor logic in update uses the values from the last paint.
	 */
	public static void paintMenu(Graphics g)
	{
		// Screen -1 is set when a level is loaded, so the menu draws nothing while the game runs.
		if(screen == -1) return;
		//Recalc button heights
		rowHeight = 20 * CarCanvas.screenHeight / 320;
		headerHeight = images[1].getHeight() - 10;
		int entries, firstEntry;
		// Screen 8 takes its row count from itemCount and draws its rows from TileMap sheets
		// instead of from screenItems.
		if(screen != 8)
		{
			entries = screenItems[screen].length;
			firstEntry = 2;
		} else
		{
			entries = itemCount;
			// Unless firstCheat is set, the first entry is hidden and the list starts at entry 1.
			firstEntry = CarCanvas.firstCheat ? 0 : 1;
		}
		// The two soft-key entries are not rows; screen 0 has 7 entries, so it has 5 rows.
		itemTotal = entries - firstEntry;
		// Example: height 320, header image 100 (headerHeight 90), rowHeight 20 gives (230/20) - 1
		// = 10 rows, capped at itemTotal.
		visibleRows = Math.min((CarCanvas.screenHeight - headerHeight) / rowHeight - 1, itemTotal);
		g.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
		// The +1 covers the partial tile at the right and bottom edges.
		for (int y = 0; y < (CarCanvas.screenHeight / images[4].getHeight() + 1); y++)
		{
			for (int x = 0; x < (CarCanvas.screenWidth / images[4].getWidth() + 1); x++)
			{
				g.drawImage(images[4], x * images[4].getWidth(), y * images[4].getHeight(), 0);
			}
		}
		//Don't draw header on some screens
		if(!(screen == 6 || screen == 1 || screen == 3 || screen == 9)) g.drawImage(images[1], 0, 0, 0);
		// Centres the visible rows below the header; with 320 high, header 90 and 5 rows of 20:
		// 160 + 45 - 50 + 5 = 160.
		int ofsY = CarCanvas.screenHeight / 2 + headerHeight / 2 - (visibleRows * rowHeight / 2) + 5;
		g.setColor(highlightColor);
		// Rows, the cursor bar and the row hit areas appear only with more than one row, except on
		// screen 8.
		if(itemTotal > 1 || screen == 8)
		{
			int highlightRow = (cursor - scrollOffset);
			// On screens 10 and 11 the rows alternate between label and input box, so cursor n
			// lights row 2n+1: cursor 0 gives row 1 and cursor 1 gives row 3.
			if(screen == 11 || screen == 10) highlightRow = cursor * 2 + 1;
			for (int x = 0; x < (CarCanvas.screenWidth / 48 + 1); x++)
			{
				// Clipping to one row keeps only a rowHeight-tall band of the two strips drawn
				// above and below the row centre.
				g.setClip(0, ofsY + highlightRow * rowHeight + (images[2].getHeight() - rowHeight) / 2, CarCanvas.screenWidth, rowHeight);
				g.drawImage(images[2], x * 48, ofsY + highlightRow * rowHeight - images[2].getHeight() / 2, 0);
				g.drawImage(images[2], x * 48, ofsY + highlightRow * rowHeight + images[2].getHeight() / 2, 0);
			}
			for (int i = 0; i < visibleRows; i++)
			{
				if(screen == 8)
				{
					// The sheet index skips entry 0 unless firstCheat is set, the same offset
					// added when the language is stored.
					TileMap.drawSheetText(g, 0, CarCanvas.screenWidth / 2, ofsY + i * rowHeight + 10, 5, new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight}, i + scrollOffset + (CarCanvas.firstCheat ? 0 : 1));
				}  else
				{
					final int[] clip = new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight};
					if(screen == 14)
					{
						// parseResponse fills playerNames and resizes screenItems[14] to count+2,
						// so itemTotal matches the number of names.
						TileMap.drawBytes(g, TileMap.encodeText(playerNames[i + scrollOffset]), CarCanvas.screenWidth / 2, ofsY + i * rowHeight + 10, 5, clip, 0);
					} else 
					{
						// IDs below -1 mark input boxes: a grey frame is drawn and hit area i/2
						// covers it, so box rows 1 and 3 map to hit areas 0 and 1, the same values
						// as the cursor.
						if(screenItems[screen][i + 2] < -1)
						{
							g.setColor(0xaaaaaa);
							g.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
							g.drawRect(CarCanvas.screenWidth / 10, ofsY + i * rowHeight - 9, CarCanvas.screenWidth * 4 / 5, 38);
							CarCanvas.hitAreas[i / 2].setBounds(CarCanvas.screenWidth / 10, ofsY + i * rowHeight - 7, CarCanvas.screenWidth * 4 / 5, 34);
						}
						TileMap.drawText(g, screenItems[screen][i + 2 + scrollOffset], CarCanvas.screenWidth / 2, ofsY + i * rowHeight + 10, 5, clip);
						// Skips the full-row hit area on screen 10, so only the box bounds set
						// above are kept.
						if(screen == 10) continue;
					}
				}
				// Each row's touch area spans the whole width around its centre.
				CarCanvas.hitAreas[i].setBounds(0, ofsY + i * rowHeight - images[2].getHeight() / 2 + 2, CarCanvas.screenWidth, images[2].getHeight() * 2 - 4);
			}
		}
		// A soft label of -1 draws nothing.
		if(screenItems[screen][0] != -1) TileMap.drawText(g, screenItems[screen][0], 3, CarCanvas.screenHeight - 3, 8, new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight});
		if(screenItems[screen][1] != -1) TileMap.drawText(g, screenItems[screen][1], CarCanvas.screenWidth - 3, CarCanvas.screenHeight - 3, 10, new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight});
		// drawPage returns the first line, and storing it back keeps the page's scroll position
		// between frames; on screen 6 the page is limited to the lower half, below the preview.
		if(TileMap.buffer != null)
			TileMap.firstLine = TileMap.drawPage(g, 
				TileMap.buffer,
				TileMap.lineOffsets,
				TileMap.firstLine,
				screen == 6 ? new int[]{0, CarCanvas.screenHeight / 2, CarCanvas.screenWidth, CarCanvas.screenHeight - TileMap.getTileHeight()} : new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight - TileMap.getTileHeight()}, 
				5,
				0,
				0);
		// The arrows are drawn at a third of the height, and hit areas 0 and 1 become 60×80 zones
		// around them.
		if(screen == 6)
		{
			g.setClip(0,0,CarCanvas.screenWidth, CarCanvas.screenHeight);
			GameScene.render(g);
			TileMap.drawTile(g, 123, 10, CarCanvas.screenHeight / 3, 5, CarGame.fontClip);
			TileMap.drawTile(g, 124, CarCanvas.screenWidth - 10, CarCanvas.screenHeight / 3, 5, CarGame.fontClip);
			CarCanvas.hitAreas[0].setBounds(0, CarCanvas.screenHeight / 3 - 40, 60, 80);
			CarCanvas.hitAreas[1].setBounds(CarCanvas.screenWidth - 60, CarCanvas.screenHeight / 3 - 40, 60, 80);
		}
		// Scroll arrows are shown only when some rows don't fit.
		if(itemTotal > visibleRows)
		{
			TileMap.drawTile(g, 125, CarCanvas.screenWidth / 2, ofsY - 3, 5, CarGame.fontClip);
			TileMap.drawTile(g, 126, CarCanvas.screenWidth / 2, CarCanvas.screenHeight - 5, 5, CarGame.fontClip);
		}
	}
	
	/**
	 * Handles one step: a finished server reply first, then cursor movement, then left/right
	 * changes, then the fire or soft-key actions for the current screen.
	 */
	public static void update()
	{
		if(ServerLink.hasResponse())
		{
			// While a reply is only partly received, this return also skips all key handling.
			if(!ServerLink.isComplete()) return;
			ServerLink.consumeResponse();
			if(ServerLink.isOk())
			{
				parseResponse();
				// Error "2" shows errorText followed by text 59; parseResponse also kept url for
				// screen 13.
				if(errorCode.equals("2"))
				{
					TileMap.buffer = TileMap.encodeText(errorText);
					TileMap.buffer = TileMap.appendBytes(TileMap.buffer, TileMap.getTextById(59), (byte) -2);
					TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
					
				} else if(errorCode.equals("0"))
				{
					// Result 0 starts a session; result 1 also verifies it and sets unlock bit
					// 0x10; result 2 chains request 4 once the key is stored; result 3 lists
					// players; result 4 enters guest mode; result 5 shows results.
					switch(ServerLink.getResultCode())
					{
						case 0:
							sessionStarted = true;
							TileMap.saveSettings();
							changeScreen(21);
							break;
						case 1:
							sessionStarted = true;
							sessionVerified = true;
							// 0x10 is bit 4, which screen 6 tests for car 5 through unlockMask >>
							// (cursor - 1).
							CarGame.unlockMask |= 0x10;
							TileMap.saveSettings();
							changeScreen(12);
						break;
						case 2:
							startRequest(4);
						break;
						case 3:
							changeScreen(14);
						break;
						case 4:
							guestMode = true;
							changeScreen(20);
						break;
						case 5:
							if(items != null && items.length != 0)
							{
								TileMap.buffer = TileMap.encodeText(items[0]);
								TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
							} else
							{
								// Fixed fallback text, used when the reply had no item entries.
								TileMap.buffer = TileMap.encodeText("\u00d0\u0178\u00d1\u0192\u00d1?\u00d1\u201a\u00d0\u00b0\u00d1? \u00d1\u201a\u00d0\u00b0\u00d0\u00b1\u00d0\u00bb\u00d0\u00b8\u00d1\u2020\u00d0\u00b0");
								TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
							}
						break;
					}
				}else 
				{
					TileMap.buffer = TileMap.encodeText(errorText);
					TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
				}
			} else
			{
				// A reply that isn't OK shows the fixed text -13 instead of parsing.
				TileMap.buffer = TileMap.getTextById(-13);
				TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
			}
		}
		
		// The preview car turns 5 degrees per update.
		if(screen == 6) GameScene.playerCar.postRotate(5f, 0, 1, 0);
		// Up and down act only on screens with more than one row, that is, more than three
		// entries.
		if(screenItems[screen].length > 3)
		{
			if(CarCanvas.keys[CarCanvas.KEY_UP])
			{
				CarCanvas.keys[CarCanvas.KEY_UP] = false;
				// At the top of the view, the cursor either scrolls up or wraps to the last item;
				// with itemTotal 8 and visibleRows 5 it wraps to cursor 7 with scrollOffset 3.
				if(cursor <= scrollOffset)
				{
					if(scrollOffset <= 0)
					{
						//Wrap around to the last item
						cursor = itemTotal - 1;
						scrollOffset = Math.max(itemTotal - visibleRows, 0);
					} else
					{
						scrollOffset--;
						cursor--;
					}
				} else
					cursor--;
			}
			if(CarCanvas.keys[CarCanvas.KEY_DOWN])
			{
				CarCanvas.keys[CarCanvas.KEY_DOWN] = false;
				// Inside the view the cursor moves down, or wraps to 0 after the last item; at the
				// bottom of the view it scrolls, or wraps to the top when the list end is reached.
				if(cursor < visibleRows + scrollOffset - 1)
				{
					if(cursor < itemTotal - 1)
					{
						cursor++;
					} else
					{
						cursor = 0;
					}
				} else
				{
					if(scrollOffset < itemTotal - visibleRows)
					{
						scrollOffset++;
						cursor++;
					} else
					{
						cursor = 0;
						scrollOffset = 0;
					}
				}
				System.out.println(cursor + " " + scrollOffset);
			}
			// Screen 10 has two input boxes, so cursor values 2 and 3 fold to 0 and 1; screen 11
			// has one box.
			if(screen == 10)
			{
				cursor %= 2;
			} else if(screen == 11)
			{
				cursor = 0;
			}
		}
		if(CarCanvas.keys[CarCanvas.KEY_LEFT])
		{
			CarCanvas.keys[CarCanvas.KEY_LEFT] = false;
			switch (screen)
			{
				case 2://Sound
					switch (cursor)
					{
						case 0:
							volume--;
							if(volume < 0) volume = 10;
							MusicPlayer.applyVolume();
							break;
						case 1:
							soundEnabled = !soundEnabled;
							break;
					}
					break;
				// On screen 6 the cursor is the car number, 1..5, and this key wraps 1 back to 5.
				// The cursor picks the texture and text 65+cursor-1; a car whose unlock bit is
				// clear also gets label 70+cursor-2 (car 3 gets 71).
				case 6:
					cursor--;
					if(cursor < 1) cursor = 5;
					((Mesh)(GameScene.playerCar.getChild(0))).getAppearance(0).setTexture(0, GameScene.textures[(cursor)]);
					TileMap.buffer = TileMap.getTextById(65 + cursor - 1);
					if(((CarGame.unlockMask >> (cursor - 1)) & 1) == 0) TileMap.buffer = TileMap.appendLabel(TileMap.buffer, 70 + (cursor - 2), (byte) -2);
					TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
				break;
			}
		}
		
		if(CarCanvas.keys[CarCanvas.KEY_RIGHT])
		{
			CarCanvas.keys[CarCanvas.KEY_RIGHT] = false;
			switch (screen)
			{
				case 2://Sound
					switch (cursor)
					{
						case 0:
							volume++;
							volume %= 11;
							MusicPlayer.applyVolume();
							break;
						case 1:
							soundEnabled = !soundEnabled;
							break;
					}
					break;
				// Same as the left key, but 5 wraps to 1.
				case 6:
					cursor++;
				if(cursor > 5)
					cursor = 1;
					TileMap.buffer = TileMap.getTextById(65 + cursor - 1);
					if(((CarGame.unlockMask >> (cursor - 1)) & 1) == 0) TileMap.buffer = TileMap.appendLabel(TileMap.buffer, 70 + (cursor - 2), (byte) -2);
					TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
					((Mesh)(GameScene.playerCar.getChild(0))).getAppearance(0).setTexture(0, GameScene.textures[cursor]);
				break;
			}
		}
		// Fire and soft-left share one handler; fire is saved first so screens 10 and 11 can tell
		// the two keys apart.
		if((CarCanvas.keys[CarCanvas.KEY_FIRE] || CarCanvas.keys[CarCanvas.KEY_SOFT_LEFT]))
		{
			boolean fire = CarCanvas.keys[CarCanvas.KEY_FIRE];
			CarCanvas.keys[CarCanvas.KEY_FIRE] = false;
			CarCanvas.keys[CarCanvas.KEY_SOFT_LEFT] = false;
				switch(screen)
				{
					case 6:
						
						System.out.println(cursor + " curItem");
						// A locked car leaves the menu on screen 6 without loading anything.
						if(((CarGame.unlockMask >> (cursor - 1)) & 1) != 1) return;
						CarCanvas.state = 1;
						// Continuing goes to the level after CarGame.level; loadLevel gets level
						// mod 3, so level 4 loads layout 1.
						CarCanvas.level = continuing ? CarGame.level + 1 : 0;
						CarGame.selectedCar = cursor;
						CarCanvas.loadLevel(CarCanvas.level % 3);
						CarCanvas.initHitAreas();
						screen = -1;
					break;
					case 4:
					case 16:
						// Screens 4 and 16 quit by clearing running.
						CarCanvas.running = false;
					break;
					case 2://Sound
						switch (cursor)
						{
							case 0:
								// Sets the right-key flag; the right-key handler has already run
								// in this step, so the change happens on the next update.
								CarCanvas.keys[CarCanvas.KEY_RIGHT] = true;
								break;
							case 1:
								CarCanvas.keys[CarCanvas.KEY_RIGHT] = true;
								break;
							case 2:
								changeScreen(8);
								break;
						}
					break;
					case 12:
						// Screen 12 needs a started and verified session; otherwise it shows the
						// rules screen 17.
						if(!sessionStarted)
						{
							changeScreen(17);
							break;
						} else if(!sessionVerified)
						{
							changeScreen(17);
							break;
						}
						// Item 0 shows screen 19 with no score and screen 18 for a guest, else
						// sends request 3 to view; item 1 sends request 3 to register; any other
						// item opens a fixed address and ends the app, even if the request throws.
						if(cursor == 0)
						{
							if(CarGame.totalScore <= 0)
							{
								changeScreen(19);
							}else if(guestMode)
							{
								
								changeScreen(18);
							}else 
							{
								registerMode = false;
								startRequest(3);
							}
						}else if(cursor == 1)
						{
							registerMode = true;
							startRequest(3);
						}else try{
							// Launch browser and exit this application
							CarM.instance.platformRequest("http://portal.example");
						} catch (Exception e) {
							Thread.yield();
							e.printStackTrace();
						} finally
						{
							CarM.instance.destroyApp(true);
							CarCanvas.running = false;
						}
					break;
					case 17:
						// Item 0 leaves the rules not accepted.
						ruleAccepted = cursor != 0;
						changeScreen(10);
					break;
					case 8:
						// Keeps the stored language aligned with the hidden-entry offset used when
						// painting.
						TileMap.language = cursor + (CarCanvas.firstCheat ? 0 : 1);
						TileMap.saveSettings();
						changeScreen(0);
					break;
					case 14:
						// Sends request 5 in register mode, else request 2.
						selectedIndex = cursor;
						if(registerMode)
						{
							startRequest(5);
						} else 
						{
							startRequest(2);
						}
					break;
					case 5://Send SMS
						// Sends on its own thread so the send doesn't hold up update; the number
						// and text come from the "Number" and "Code" app properties, and the
						// result is not used.
						new Thread(new Runnable()
						{
							public final void run()
							{
								sendSms(CarM.instance.getAppProperty("Number"),CarM.instance.getAppProperty("Code"));
							}
						}).start();
						break;
					case 20:
						startRequest(5);
					break;
					case 0:
					case 15:
						// Cleared first, so only item 0 on screen 15 leaves it set.
						continuing = false;
						// On screen 15, item 0 returns to car selection and marks the game as
						// continuing, so the next level follows.
						if(cursor == 0 && screen == 15)
						{
							changeScreen(6);
							continuing = true;
							break;
						}
						// A target of -1 opens CarM.url and ends the app; otherwise, for example,
						// cursor 2 on screen 0 reads screenActions[0][4] = 2, the sound screen.
						if(screenActions[screen][cursor + 2] == -1)
						{
							try{
								CarM.instance.platformRequest(CarM.url);
							} catch (Exception e) {
								Thread.yield();
								e.printStackTrace();
							} finally
							{
								CarM.instance.destroyApp(true);
								CarCanvas.running = false;
							}
						} else
							changeScreen(screenActions[screen][cursor + 2]);
					break;
					case 10://ENTER LOGIN
						// Fire edits the login (cursor 0) or the number; soft-left goes to screen
						// 11 if the rules were accepted, otherwise it sends request 0.
						if(fire)
						{
							//Login
							if(cursor == 0)InputDialog.show("Login:", loginName, 0);
							else 
								//Number
								InputDialog.show("Number:", phoneNumber, 1);
						} else if(ruleAccepted) changeScreen(11); else startRequest(0);
						break;
					case 11:
						// Soft-left shows screen 12, then request 1 replaces it at once with
						// waiting screen 13.
						if(fire)
							InputDialog.show("Password:", password, 2);
						else 
						{
							changeScreen(12);
							startRequest(1);
						}
					break;
					case 13:
						// Opens the url given with error "2", then ends the app.
						if(url != null) 
						try
						{
							// Launch browser and exit this application
							CarM.instance.platformRequest(url);
						} catch (Exception e)
						{
							Thread.yield();
							e.printStackTrace();
						} finally
						{
							CarM.instance.destroyApp(true);
						}
					break;
					case 9:
						// A level of 0 or more means a game is in progress, so it resumes;
						// otherwise screen 12 is shown.
						if(CarGame.level >= 0)
						{
							// Resume game
							CarCanvas.state = 1;
							CarCanvas.loadLevel(CarCanvas.level % 3);
							CarCanvas.initHitAreas();
							screen = -1;
							break;
						} else changeScreen(12);
						break;
					case 7:
						// Setting CarGame.level to -1 keeps changeScreen(0) from turning into 15;
						// screenActions[7][0] is 6, car selection.
						CarCanvas.difficulty = cursor;
						CarCanvas.level = 0;
						CarGame.totalScore = 0;
						CarGame.level = -1;
						changeScreen(screenActions[screen][0]);
						break;
					default:
						if(screenActions[screen][0] != -1)
						{
							changeScreen(screenActions[screen][0]);
						}
					break;
				}
			// Once the action is done, a screen with exactly one item shows that item's text as
			// the page, and other screens clear it.
			if(screen != -1)
			{
				if(screenItems[screen].length == 3)
				{
						TileMap.buffer = TileMap.getTextById(screenItems[screen][2]);
						TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
				} else TileMap.buffer = null;
			}
			// Entering screen 6 resets the preview and starts on car 1, matching the text 65 set
			// by changeScreen.
			if(screen == 6)
			{
				GameScene.initPreview();
				GameScene.playerCar.setOrientation(135f, 0, 1, 0);
				cursor = 1;
			}
			CarCanvas.keys[CarCanvas.KEY_FIRE] = false;
			CarCanvas.keys[CarCanvas.KEY_SOFT_LEFT] = false;
		}
		else if((CarCanvas.keys[CarCanvas.KEY_SOFT_RIGHT]))
		{
			CarCanvas.keys[CarCanvas.KEY_SOFT_RIGHT] = false;
			switch(screen)
			{
				case 2:
					TileMap.saveSettings();
				break;
			}
			// Screen 2 saves settings before leaving; a right target of -1 stays on the screen,
			// but the page text is still rebuilt below.
			if(screenActions[screen][1] != -1) 
				changeScreen(screenActions[screen][1]);
			if(screenItems[screen].length == 3)
			{
				TileMap.buffer = TileMap.getTextById(screenItems[screen][2]);
				TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
			}else TileMap.buffer = null;
		}
	}
	
	/**
	 * Shows waiting screen 13 directly, not through changeScreen, so cursor, scrollOffset and
	 * music stay as they were.
	 */
	private static final void startRequest(int id)
	{
		ServerLink.send(id);
		screen = 13;
		CarCanvas.initHitAreas();
	}
	
	/**
	 * Resets parsePos, then reads fields in order; each extractValue continues past the last
	 * value, so the reply must list fields in the order they are read.
	 */
	private static final void parseResponse()
	{
		parsePos = 0;
		errorCode = extractValue("error");
		errorText = extractValue("error_text");
		// url is read only for error "2".
		url = errorCode.equals("2") ? extractValue("url") : null;
		if(errorCode.equals("0"))
		{
			switch(ServerLink.getResultCode())
			{
				case 2:
					scoreKey = extractValue("key");
				break;
				case 3:
					// Counts score_table0, score_table1, …; screenItems[14] holds the two soft
					// labels (24, 25) and count rows, whose text comes from playerNames; id/name
					// pairs are then read in order.
					int count = countEntries("score_table");
					playerNames = new String[count];
					playerIds = new String[count];
					short[] listItems = new short[count + 2];
					listItems[0] = 24;
					listItems[1] = 25;
					screenItems[14] = listItems;
					for (int i = 0; i < count; i++)
					{
						playerIds[i] = extractValue("id");
						playerNames[i] = extractValue("name");
					}
				break;
				case 5:
					// Each text starts with the selected player's name and a blank line, then gets
					// "position. user_name score" lines until "Error" is returned; '1', 'Ann',
					// '50' adds "1. Ann 50\n".
					count = countEntries("item");
					items = new String[count];
					for (int i = 0; i < count; i++)
					{
						items[i] = "";
						items[i] += playerNames[selectedIndex] + "\n\n";
						String s;
						while((s = extractValue("position")).equals("Error") == false)
						{
							items[i] += s;
							items[i] += ". " + extractValue("user_name");
							items[i] += " " + extractValue("score") + "\n";
						} 
					}
				break;
			}
		}
	}
	
	/**
	 * Finds item from parsePos, takes the text between the next two single quotes, trims it, and
	 * moves parsePos to the closing quote; name='Bob' gives "Bob". If the name or closing quote
	 * isn't found it returns "Error" and leaves parsePos unchanged.
	 */
	private static final String extractValue(String item)
	{
		String s = ServerLink.getResponseText();
		int identifierOfs = s.indexOf(item, parsePos);
		// Beginning and end of quoted string
		int qsOfs0 = s.indexOf("'", identifierOfs);
		int qsOfs1 = s.indexOf("'", qsOfs0 + 1);
		String val;
		if(identifierOfs != -1 && qsOfs1 != -1)
		{
			val = s.substring(qsOfs0 + 1, qsOfs1).trim();
			// Now - continue search from the end of the field
			parsePos = qsOfs1;
			return val;
		}
		return "Error";
	}
	
	/**
	 * Counts identifier0, identifier1, … anywhere in the reply, stopping at the first missing
	 * number: item0 and item1 present, item2 absent gives 2.
	 */
	private static final int countEntries(String identifier)
	{
		String str = ServerLink.getResponseText();
		int num = 0;
		while(str.indexOf(identifier + num) != -1)
			num++;
		return num;
	}
	
	/**
	 * Resets scroll and cursor; 7 becomes 0 when continuing, and 0 becomes 15 while a game is in
	 * progress (level ≥ 0). Music 0 plays only for target 0, any other target stops it, and the
	 * page text is rebuilt for the new screen.
	 */
	public static final void changeScreen(int to)
	{
		scrollOffset = 0;
		to = to == 7 && continuing ? 0 : to;
		if(to == 0)MusicPlayer.play(0); else MusicPlayer.stop();
		screen = to == 0 && CarGame.level >= 0 ? 15 : to;
		CarCanvas.initHitAreas();
		cursor = 0;
		if(screenItems[screen].length == 3)
		{
				TileMap.buffer = TileMap.getTextById(screenItems[screen][2]);
				TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
		} else TileMap.buffer = null;
		if(screen == 6)
		{
			TileMap.buffer = TileMap.getTextById(65);
			TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
		}
	}
	
	public static boolean sendSms(String number,String text)
	{
		boolean success=false;
		javax.wireless.messaging.MessageConnection msgConn=null;
		javax.wireless.messaging.Message msg;
		javax.microedition.io.Connection conn=null;
		try
		{
			//Open a connection
			if ((conn=javax.microedition.io.Connector.open("sms://" + number))!=null)
			{
				msg=(msgConn=(javax.wireless.messaging.MessageConnection) conn).newMessage
				(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
				((javax.wireless.messaging.TextMessage) msg).setPayloadText(String.valueOf(text));
				msg.setAddress("sms://" + number);
				msgConn.send(msg);
				success=true;
			}
		} 
		catch(Exception e)
		{
			//Error while sending sms
		}finally
		{
			// A failed open leaves msgConn null, and the NullPointerException from close is caught
			// here.
			try{msgConn.close();}catch(NullPointerException e) 
			{
				}//No error, just not opened
			catch(Exception e){}
			try{conn.close();}catch(NullPointerException e) 
			{
			}//No error, just not opened
			catch(Exception e){}
		}
		return success;
	}
}
