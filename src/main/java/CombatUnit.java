/*
 * A game unit that update drives once per tick by switching on the state in stats[3]. In states 0
 * and 2 it moves along its path rows and fires its weapon rows. State 3 moves and waits for the
 * animation frame to return to 0, and state 1 is the destroyed or collected phase that sprays
 * bullets, places a drop and plays effects before ending. load must run first, since every other
 * method reads the arrays it allocates. update returns 1 once the path rows run out or the state 1
 * phase ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class CombatUnit implements Actor {
   /**
    * Passed with every bullet this unit fires.
    */
   public int ownerId;
   public int[] stats;//stat
   /**
    * Shared by all units; it picks the burst size and bullet types in spawnBurst.
    */
   public static Random random = new Random();

	/**
	 * stats[15] selects the current row; -1 disables movement.
	 */
	private int[][] paths;
   	private int[][] weapons;
   	/**
   	 * Column 4 holds the animation frame, which is -1 once the effect has finished.
   	 */
   	private int[][] effects;
  	/**
  	 * Makes spawnBurst run only on the first state 1 tick.
  	 */
  	private boolean spawned = false;
    /**
     * Reset at the start of each update; followPath or updateActive set it to 1.
     */
    private int result = 0;

   /**
    * Copies every array so the per-unit counters written later (paths[][2], paths[][3],
    * weapons[][2], weapons[][3], effects[][4]) never change the shared source data. Each effects
    * row gets one more column than its layout row, and that column stays zero.
    */
   public final void load(int[] initialStats, int[][] pathData, int[][] weaponData, int layoutIndex) {
      this.stats = new int[initialStats.length];

      int i;
      for(i = 0; i < initialStats.length; ++i) {
         this.stats[i] = initialStats[i];
      }

      this.paths = new int[pathData.length][];

      for(i = 0; i < pathData.length; ++i) {
         this.paths[i] = new int[pathData[i].length];

         for(int j = 0; j < pathData[0].length; ++j) {
            this.paths[i][j] = pathData[i][j];
         }
      }

      this.weapons = new int[weaponData.length][];

      for(i = 0; i < weaponData.length; ++i) {
         this.weapons[i] = new int[weaponData[i].length];

         for(int j = 0; j < weaponData[0].length; ++j) {
            this.weapons[i][j] = weaponData[i][j];
         }
      }

      this.effects = new int[GameData.effectLayouts[layoutIndex].length][GameData.effectLayouts[layoutIndex][0].length + 1];

      for(i = 0; i < GameData.effectLayouts[layoutIndex].length; ++i) {
         for(int j = 0; j < GameData.effectLayouts[layoutIndex][i].length; ++j) {
            this.effects[i][j] = GameData.effectLayouts[layoutIndex][i][j];
         }
      }

   }

   /**
    * Runs one tick. stats[6] counts ticks since the last setState, which resets it to 0, and
    * render and updateActive time pickup text from it.
    */
   public final int update(){
      this.result = 0;
      this.stats[6]++;
      // follow the map while it scrolls
      if(this.stats[21] == 0 && this.stats[3] != 1 && TileMap.scrollY != 0 && TileMap.targetY < TileMap.pixelHeight - 160 && PlaneCanvas.frameCounter % PlaneCanvas.speedStep == 0) {
         // This runs only on frames where frameCounter is a multiple of speedStep, so a speedStep
         // of 2 moves the unit every other frame.
         this.setPosition(this.stats[1], this.stats[2] - PlaneCanvas.scrollSpeed);
      }
		switch(this.stats[3]) {//state
            case 0:
               this.followPath();
               this.fireProjectiles(this.stats[1], this.stats[2]);
               break;

            // State 1 neither moves nor fires.
            case 1:
               updateActive();
               break;
            case 2:
               this.followPath();
               this.fireProjectiles(this.stats[1], this.stats[2]);
               this.updateCooldown();
               break;
            // State 3 is entered after every shot. It keeps moving but skips firing until the
            // frame in stats[5] is back at 0.
            case 3:
              this.followPath();
              this.updateWaiting();
               break;
      }		

      // This is 1 only on a tick where the last path row finished or the state 1 phase ended.
      return this.result;
   }

   /**
    * In every state except 1 this draws the animation chosen from id, state and direction. In
    * state 1 the sprite is still drawn when stats[14] is 0 or stats[7] is 2. A stats[7] of 0 then
    * shows the pickup text, and any other value plays the effects.
    */
   public final void render(Graphics g, int x, int y) {
      int anim = 0;
      if(this.stats[3] == 1) {//state
         if(this.stats[14] == 0 || this.stats[7] == 2) {//change
            anim = GameData.actionFor(this.stats[0], this.stats[3], this.stats[4]);//id  //state  dir
            // The returned frame is kept in stats[5], and the waiting states leave once it reads
            // 0.
            this.stats[5] = GameData.drawAction(g, this.stats[0], anim, x, y, this.stats[5]);
         }

         if(this.stats[7] == 0) {//change
            // These are the pickup codes of stats[13] handled in followPath. The text rises 3
            // pixels per tick and restarts every 10 ticks, so tick 7 draws it 21 pixels up.
            switch(this.stats[13]) {//hit
               case -3:
                  g.setColor(255);
                  g.drawString("支援次数增加", x, y - this.stats[6] % 10 * 3, 0);
                  break;
               case -2:
                  g.setColor(15775784);
                  g.drawString("分数增加50", x, y - this.stats[6] % 10 * 3, 0);
                  break;
               case -1:
                  g.setColor(16711680);
                  g.drawString("火力提升", x, y - this.stats[6] % 10 * 3, 0);
                  break;
            }
         } else {
            this.drawEffects(g, x, y);
         }
      } else {
         anim = GameData.actionFor(this.stats[0], this.stats[3], this.stats[4]);//id  //state  dir
         this.stats[5] = GameData.drawAction(g, this.stats[0], anim, x, y, this.stats[5]);
      }
   }

   /**
    * Each paths row holds {path index, repeat count, repeats done, step}. movePaths stores dx,dy
    * pairs, so step k reads elements 2k and 2k+1. A stats[15] of -1 turns movement off.
    */
   private void followPath() {
      if(this.stats[15] != -1) {//event
         int oldX = this.stats[1];
         int oldY = this.stats[2];
         //modify model spot
		 this.setPosition(this.stats[1] + GameData.movePaths[this.paths[this.stats[15]][0]][this.paths[this.stats[15]][3] * 2], this.stats[2] + GameData.movePaths[this.paths[this.stats[15]][0]][this.paths[this.stats[15]][3] * 2 + 1]);		
		 int firstStep = 0;
         int fromX;
         int fromY;
         int toX;
         int toY;
		 // With stats[8] of 0 the unit faces the player from its new position. Otherwise it faces
		 // along its own last move, from old to new position.
		 if(this.stats[8] == 0) {//seek
            fromX = this.stats[1];
            fromY = this.stats[2];
            toX = PlaneCanvas.player.stats[1];
            toY = PlaneCanvas.player.stats[2];
         } else {
            fromX = oldX;
            fromY = oldY;
            toX = this.stats[1];
            toY = this.stats[2];
         }
		 this.setPhase(PlaneCanvas.directionFrame(PlaneCanvas.angleTo(fromX, fromY, toX, toY)));		
		 this.paths[this.stats[15]][3]++;
		 // A row ends when the step reaches half the path length, e.g. 5 for a 10-element path. If
		 // repeats remain, the step goes back to 0. Otherwise stats[15] moves to the next row and
		 // clears that row's repeat counter.
		 if(this.paths[this.stats[15]][3] >= GameData.movePaths[this.paths[this.stats[15]][0]].length / 2) {//model
            this.paths[this.stats[15]][2]++;
			if(this.paths[this.stats[15]][2] < this.paths[this.stats[15]][1]) {//count
                this.paths[this.stats[15]][3] = firstStep;
            } else {
               this.stats[15]++;
				if(this.stats[15] < this.paths.length) {
                  this.paths[this.stats[15]][2] = firstStep;
               } else {
                  // Passing the last row signals the caller for this tick.
                  this.result = 1;
               }
            }
         }

		 // Both boxes are centred on their position: this unit is stats[11] by stats[12], the
		 // player stats[19] by stats[20]. For example, width 20 at x 100 spans 90 to 110. A
		 // stats[13] of 0 skips the test.
		 if(this.stats[13] != 0 && GameData.intersects(new int[]{this.stats[1] - this.stats[11] / 2, this.stats[2] - this.stats[12] / 2, this.stats[1] + this.stats[11] / 2, this.stats[2] + this.stats[12] / 2}, new int[]{PlaneCanvas.player.stats[1] - PlaneCanvas.player.stats[19] / 2, PlaneCanvas.player.stats[2] - PlaneCanvas.player.stats[20] / 2, PlaneCanvas.player.stats[1] + PlaneCanvas.player.stats[19] / 2, PlaneCanvas.player.stats[2] + PlaneCanvas.player.stats[20] / 2})) {
            // Positive stats[13] is contact damage, dealt to both sides only while the player is
            // in state 2 or 3. Negative values are pickups that switch this unit to state 1, where
            // followPath no longer runs, so each bonus is given once.
            if(this.stats[13] > 0) {
               if((PlaneCanvas.player.stats[3] == 2 || PlaneCanvas.player.stats[3] == 3)) {
                  PlaneCanvas.player.takeDamage(this.stats[13]);
                  this.takeDamage(this.stats[13]);
               }
            } else {
               switch(this.stats[13]) {
               case -3:
                  PlaneCanvas.player.recharge();
                  break;
               case -2:
                  PlaneCanvas.player.addScore(50);
                  break;
               case -1:
                  PlaneCanvas.player.adjustFirepower(1);
               }

               this.setState(1);
            }
         }
      }

   }

   /**
    * Leaves state 3 for 0 once the animation frame in stats[5] is back at 0.
    */
   private void updateWaiting() {
      if(this.stats[5] == 0) {
         this.setState(0);
      }

   }

   private void setPhase(int phase) {
      this.stats[4] = phase;
   }

   /**
    * Each weapons row holds {bullet type, interval, shots left, timer}. The timer restarts at 0
    * after each shot, so a row fires every interval ticks. A shots-left value of -1 or below keeps
    * falling and never runs out.
    */
   private void fireProjectiles(int x, int y) {
      for(int i = 0; i < this.weapons.length; ++i) {
         this.weapons[i][3]++;
         // With an interval of 30, the timer reaches 30 on the 30th call, fires and resets to 0. A
         // shots-left value of exactly 0 stops the row.
         if((this.weapons[i][2] <= -1 || this.weapons[i][2] > 0) && this.weapons[i][3] != 0 && this.weapons[i][3] % this.weapons[i][1] == 0) {
            PlaneCanvas.fireBullets(x, y, this.weapons[i][0], 1, this.ownerId);
            this.weapons[i][2]--;
            this.weapons[i][3] = 0;
            // Every shot switches the unit to state 3, so further firing waits until its animation
            // frame returns to 0.
            this.setState(3);
         }
      }

   }

   /**
    * Same rule as updateWaiting, used in state 2, which takeDamage sets when the unit survives a
    * hit.
    */
   private void updateCooldown() {
      if(this.stats[5] == 0) {
         this.setState(0);
      }

   }

   /**
    * Each state 1 tick runs the one-time burst, then the drop attempt, then the end test. When
    * stats[7] is 0 (the mode that shows pickup text), the phase ends once stats[6] passes 9, after
    * ten ticks. Otherwise it ends when every effect is spent and stats[5] is 0. The points in
    * stats[23] are added to the player's score when the phase ends.
    */
   private void updateActive() {
      if(!this.spawned) {
         this.spawnBurst();
      }

      this.spawnAtFreeSlot();
      if((this.stats[7] == 0 && this.stats[6] > 9) || (this.allEffectsSpent() && this.stats[5] == 0) ) {//change
         this.result = 1;
         PlaneCanvas.player.addScore(this.stats[23]);//score
      }

   }

   /**
    * Only units with more than one effect row spray 0 to 11 bullets, each of a random type from 10
    * to 21. spawned is set either way.
    */
   private void spawnBurst() {
      if(this.effects.length > 1) {
         int count = Math.abs(random.nextInt()) % 12;

         for(int i = 0; i < count; ++i){
            PlaneCanvas.fireBullets(this.stats[1], this.stats[2], 10 + Math.abs(random.nextInt()) % 12, 1, this.ownerId);
		}
      }

      this.spawned = true;
   }

   /**
    * Puts the drop type from stats[22] into the first empty sprites slot, then sets stats[22] to
    * -1 so it happens once. With no free slot it tries again next tick.
    */
   private void spawnAtFreeSlot() {
      if(this.stats[22] != -1) {//drop
         for(int slot = 0; slot < PlaneCanvas.sprites.length; ++slot){
            if(PlaneCanvas.sprites[slot] == null) {
               if(Math.abs(random.nextInt() % 100) < 100) {
                  PlaneCanvas.spawnSprite(this.stats[22], slot, this.stats[1], this.stats[2]);
               }

               this.stats[22] = -1;
               break;
            }
         }
      }

   }

   /**
    * Each change restarts the tick count in stats[6] and the frame in stats[5], which the waiting
    * states and the state 1 timers read.
    */
   private void setState(int state) {
      this.stats[3] = state;
      this.stats[6] = 0;
      this.stats[5] = 0;
   }

   private void setPosition(int x, int y) {
      this.stats[1] = x;
      this.stats[2] = y;
   }

   /**
    * True when every row's frame is -1. With no rows it is true at once.
    */
   private boolean allEffectsSpent() {
	  for(int index = 0; index < effects.length; ++index) {
		  if(effects[index][4] != -1) {
                return false;
            }
        }
        return true;
   }

   private void drawEffects(Graphics g, int x, int y) {
      for(int i = 0; i < this.effects.length; ++i) {
         // Each effects row holds {animation, x offset, y offset, start tick, frame}. An effect
         // starts when the tick count reaches its start tick. When the animation returns 0 its
         // frame becomes -1, which stops it for good.
         if(this.effects[i][4] != -1 && this.stats[6] >= this.effects[i][3]) {
            this.effects[i][4] = GameData.drawAction(g, this.effects[i][0], 0, x + this.effects[i][1], y + this.effects[i][2], this.effects[i][4]);
            if(this.effects[i][4] == 0) {
               this.effects[i][4] = -1;
            }
         }
      }

   }

   /**
    * Zero or negative damage is ignored. Otherwise stats[9] drops, and at 0 or below the unit
    * enters state 1, else state 2. For example, 5 damage on 3 leaves -2 and state 1.
    */
   public final void takeDamage(int damage) {
      if(damage > 0) {
         this.stats[9] -= damage;
         this.setState(this.stats[9] <= 0 ? 1:2);
      }

   }
}
