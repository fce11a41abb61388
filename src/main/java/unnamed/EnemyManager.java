package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the enemies of the current map and runs their per-frame AI, animation, movement, hit
 * checks and drawing. The type field picks the animation set, so it must be 0 or 1 because
 * animSets has two slots.
 */
final public class EnemyManager implements Loadable
{
	private Game engine;
	int count;
	public Entity[] enemies;
	public AnimPlayer[] animSets;

	private static int hurtDamage=0;
	public static int hitDamage=0;	
	private static int hitCount=0;
	private static int hitLimit=0;
	private static int rechargeTime=0;


	public EnemyManager(Game game)
	{
		this.engine=game;
		animSets = new AnimPlayer[2];
	}

	/**
	 * Reads one enemy record per entry. Each record is 4 shorts for position, 7 bytes, 5 skipped
	 * bytes, 2 shorts for target size, a byte for active and 1 skipped byte. The read order must
	 * match the data exactly, or every later field shifts.
	 */
	public final void load(int entry)
	{
		ResourceLoader.selectEntry(entry);
		this.count = ByteReader.readShort();
		this.enemies = new Entity[this.count];
		for (short i=0; i<this.count; i++)
		{
			this.enemies[i] = new Entity();
			this.enemies[i].position.x=ByteReader.readShort();
			this.enemies[i].position.y=ByteReader.readShort();
			this.enemies[i].position.width=ByteReader.readShort();
			this.enemies[i].position.height=ByteReader.readShort();
			this.enemies[i].type = BaseGameCanvas.readByte();
			this.enemies[i].behaviour = BaseGameCanvas.readByte();
			this.enemies[i].anim = BaseGameCanvas.readByte();
			this.enemies[i].flipped = BaseGameCanvas.readByte()==1;
			this.enemies[i].frame = BaseGameCanvas.readByte();
			this.enemies[i].removed = BaseGameCanvas.readByte()==1;
			this.enemies[i].hitPoints = BaseGameCanvas.readByte();
			ByteReader.skip(5);
			this.enemies[i].target.width=ByteReader.readShort();
			this.enemies[i].target.height=ByteReader.readShort();
			this.enemies[i].active = BaseGameCanvas.readByte()==1;						
			ByteReader.skip(1);

			// Whatever hitPoints was read is overwritten, so every enemy
			// starts at 100 unless changed below.
			this.enemies[i].hitPoints = 100;				

			int timerCount=0;
			// Type 0 needs one timer (attack cooldown) and type 1 needs two (cooldown and
			// recharge). Any other type gets an empty array, and update would then fail on
			// timers[0].
			if ( this.enemies[i].type == 0 )
				timerCount=1;
			else if ( this.enemies[i].type == 1 )
			{
				timerCount=2;
				// For type 1 the starting hit points depend on the stage: stage 2 gets 25, stage
				// 5 gets 50, stage 7 gets 75, and all other stages keep 100.
				if ( Game.levelIndex==2 )				
					this.enemies[i].hitPoints = 25;				
				if ( Game.levelIndex==5 )				
					this.enemies[i].hitPoints = 50;				
				if ( Game.levelIndex==7 )				
					this.enemies[i].hitPoints = 75;								
			}
			this.enemies[i].timers = new long[timerCount];		
			// nextAnim holds the animation to switch to next. It starts equal to the loaded
			// animation, so the first switch keeps the enemy in its loaded state.
			this.enemies[i].nextAnim = this.enemies[i].anim;


		}			
	}

	/**
	 * Slots are released, disposed and cleared in that order, and empty slots are skipped, so this
	 * can be called again safely.
	 */
	public final void releasePlayers()
	{
		for(int i=0; i<2; i++ )
			if (this.animSets[i] != null) {
				this.animSets[i].release();
				this.animSets[i].dispose();
				this.animSets[i] = null;				
			}
	}

	/**
	 * This loops up to count, so it must run before count changes for a new load.
	 */
	public final void clearEnemies()
	{

		for ( short i=0; i<this.count; i++)
		{
			if ( this.enemies[i].position != null)			
				this.enemies[i].position = null;			
			if ( this.enemies[i].target != null)
				this.enemies[i].target = null;
			if ( this.enemies[i].step != null)
				this.enemies[i].step = null;
			if ( this.enemies[i] != null)
				this.enemies[i] = null;
		}
		if ( this.enemies != null)
			this.enemies = null;
	}


	/**
	 * Rewrites every RGB triple in data that matches an old_palette entry with the new_palette
	 * entry at the same index. The first match wins. This edits data in place, and the returned
	 * array is that same array.
	 */
	private static byte[] swapPalette(int[] old_palette, int[] new_palette, byte[] data){		
		
		System.out.println( "changePalet  "+new_palette.length);

		boolean match;
		byte[] output=data;
		int len=data.length-4;
		match=false;

		// The scan steps 3 bytes at a time and stops 4 bytes before the end. For 0x050B2A, the
		// triple 0x05,0x0B,0x2A becomes the bytes of new_palette[0].
		for(int i=0;i<len;i+=3){
			for(int k=0;k<old_palette.length;k++){
				int c=(old_palette[k]);

				if (	(byte)(c>>16) == (data[i])  &&
						(byte)(c>>8) == (data[i+1])  &&
						(byte)(c) == (data[i+2]) )
				{
					c=(new_palette[k]);
					output[i]=(byte)(c>>16);
					output[i+1]=(byte)(c>>8);
					output[i+2]=(byte)(c);

					System.out.print(k+" , ");
					match=true;
					break;
				}
			}
			if ( !match )
				System.out.print("-no-");
			match=false;
		}
		System.out.println("");
		return output;
	}	

	/**
	 * Loads animation set 0 for every stage. Only stages 2, 5, 7 and 9 also load set 1 and reset
	 * the receive counter. hitLimit there is 2, 3, 4 and 5. hurtDamage is always 100, so one
	 * completed hurt animation takes a type 0 enemy from 100 to 0.
	 */
	public final void setStage( byte stage )
	{
		
		if ( stage == 0 ){			
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);	
			hurtDamage = 100;	

		}
		else if ( stage == 1 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;				
		}
		else if ( stage == 2 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
			this.animSets[1] = new AnimPlayer();
			this.animSets[1].load(9216,9218);
			hitCount=0;
			hitLimit=2;
			rechargeTime=6000;
		}
		else if ( stage == 3 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;						
		}
		else if ( stage == 4 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;				
		}
		else if ( stage == 5 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
			this.animSets[1] = new AnimPlayer();
			this.animSets[1].load(9216,9218);
			hitCount=0;
			hitLimit=3;
			rechargeTime=6000;
		}
		else if ( stage == 6 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
		}
		else if ( stage == 7 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
			this.animSets[1] = new AnimPlayer();
			this.animSets[1].load(9216,9218);
			hitCount=0;
			hitLimit=4;
			rechargeTime=6000;
		}
		else if ( stage == 8 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
		}		
		else if ( stage == 9 )
		{
			this.animSets[0] = new AnimPlayer();
			this.animSets[0].load(7168,7169);
			hurtDamage = 100;			
			this.animSets[1] = new AnimPlayer();
			this.animSets[1].load(9216,9218);
			hitCount=0;
			hitLimit=5	;
			rechargeTime=6000;
		}


		
		byte[] data;
		int[] old_palette=new int[4];

		old_palette[0]= 0x050B2A; //(5,11,42)
		old_palette[1]= 0x0E103A; //(14,16,58)
		old_palette[2]= 0x222758; //(34,39,88)
		old_palette[3]= 0x3C426E;	//(60,66,110)	

		// Only stages 2, 5, 7 and 9 clear keepImage below, and those are exactly the stages that
		// created animSets[1]. Any stage that recolours must also create animSets[1].
		data = ResourceLoader.readPalette(9218);
		boolean keepImage=true;
		byte[] output=null;
		switch (stage)
		{
			case 0:
			break;
	
			case 2:
				// The old palette is mapped onto itself, so colours are unchanged, but this still
				// sends stage 2 through the image rebuild below.
				output=swapPalette( old_palette, old_palette, data);
				keepImage=false;			
				break;

			case 5:
			{
				int[] new_palette=new int[4];				
				new_palette[0]= 0x00181B;//(0,24,27)
				new_palette[1]= 0x001A32;//(0,26,50)
				new_palette[2]= 0x203846;//(32,56,70)
				new_palette[3]= 0x394B61;//(57,75,97)			

				output=swapPalette( old_palette, new_palette, data);
				keepImage=false;
				break;
			}

			case 7:
			{				
				int[] new_palette=new int[4];

				new_palette[0]= 0x100413;	//(16,4,19)	
				new_palette[1]= 0x1E0C23;//(30,12,35)
				new_palette[2]= 0x3A203D;//(58,32,61)
				new_palette[3]= 0x573953; //(87,57,83)

				output=swapPalette( old_palette, new_palette, data);
				keepImage=false;
				break;
			}

			case 9:
			{
				int[] new_palette=new int[4];

				new_palette[0]= 0x1A0510;//(26,5,16)
				new_palette[1]= 0x27070A;//(39,7,10)
				new_palette[2]= 0x421B1A;//(66,27,26)
				new_palette[3]= 0x5C3D33;//(92,61,51)

				output=swapPalette( old_palette, new_palette, data);
				keepImage=false;
				break;
			}

			default:
				break;
		}
		

		if ( keepImage==false )
		{
			// The checksum is appended after the colours are edited and before the bytes are
			// decoded into the image.
			BaseGameCanvas.writeChecksum( output );

			this.animSets[1].bitmaps= new Bitmap[1];
			this.animSets[1].bitmaps[0] = new Bitmap();			
			this.animSets[1].bitmaps[0].image  =  ResourceLoader.loadImage(9218, output);				

			// animSets[1] gets the recoloured image, is marked ready, and starts its start state.
			this.animSets[1].ready = true;
			this.animSets[1].play(this.animSets[1].startState);
		}
		

	}			


	/**
	 * Overrides the horizontal step while walking (type 0, animation 1: 3 px) or awake (type
	 * 1, animation 5: 4 px). The sign follows flipped: true moves left,
	 * false moves right.
	 */
	private void setWalkStep( byte idx )
	{
		if ( this.enemies[idx].type == 0)
		{
			switch (this.enemies[idx].anim)
			{
			case 1:
				if (this.enemies[idx].flipped)				
					this.enemies[idx].step.x=-3;
				else
					this.enemies[idx].step.x=3;
				break;
			}
		}					
		else
		{
			switch (this.enemies[idx].anim)
			{
			case 5:
				if (this.enemies[idx].flipped)				
					this.enemies[idx].step.x=-4;
				else
					this.enemies[idx].step.x=4;
				break;
			}
		}			
	}

	private void updateVelocity( byte idx )
	{	

		// Takes the per-frame step from the animation data, then mirrors it when the sprite is
		// flipped. setWalkStep may override x afterwards.
		this.enemies[idx].step = this.animSets[ this.enemies[idx].type ].getStep( this.enemies[idx].anim, this.enemies[idx].frame );				
		if (this.enemies[idx].flipped)					
			this.enemies[idx].step.x = -this.enemies[idx].step.x;

	}

	/**
	 * True when the horizontal centres are within two tile widths and the vertical spans overlap.
	 * The 1-wide rectangles at x=0 limit the overlap test to y. For example, with 16 px tiles the
	 * centres must be at most 32 px apart.
	 */
	private boolean isPlayerNear( byte idx )
	{
		int waist_avatar = this.engine.logic.actor.position.x+(this.engine.logic.actor.position.width>>1);				
		int waist_enemy = this.enemies[idx].position.x+(this.enemies[idx].position.width>>1);
		Rect playerSpan = new Rect();
		Rect enemySpan = new Rect();
		playerSpan.x=0;
		playerSpan.y=(short)this.engine.logic.actor.position.y;
		playerSpan.width=1;
		playerSpan.height=(short)this.engine.logic.actor.position.height;
		enemySpan.x=0;
		enemySpan.y=(short)this.enemies[idx].position.y;
		enemySpan.width=1;
		enemySpan.height=(short)this.enemies[idx].position.height;
		boolean rowsOverlap=Game.intersects(playerSpan,enemySpan);


		if( Math.abs(waist_avatar-waist_enemy) <= 2*TileMap2.tileWidth &&
			rowsOverlap )

		{
			return true;			
		}
		return false;				

	}

	/**
	 * Only enemies in idle or move animations turn. When the player's centre is to the right,
	 * flipped is cleared. Otherwise it is set.
	 */
	private void facePlayer( byte idx )
	{
		int waist_avatar = this.engine.logic.actor.position.x+(this.engine.logic.actor.position.width>>1);				
		int waist_enemy = this.enemies[idx].position.x+(this.enemies[idx].position.width>>1);

		if (	(this.enemies[idx].anim == 0 || 
				this.enemies[idx].anim == 1 ) &&
				this.enemies[idx].type == 0			
			||
				(this.enemies[idx].anim == 0 || 
				this.enemies[idx].anim == 5 ) &&
				this.enemies[idx].type == 1 )				
		{
			if ( waist_avatar > waist_enemy )											
				this.enemies[idx].flipped=false;											
			else
				this.enemies[idx].flipped=true;											
		}	

	}

	/**
	 * Chooses the next animation into nextAnim: 3 attacks when the cooldown in timers[0] has run
	 * out, 0 idles, and 1 walks. The active flag here marks that the line-of-sight scan in update
	 * succeeded.
	 */
	private void updateAi( byte idx )
	{
		switch (this.enemies[idx].behaviour){

		case 0:

			if ( this.enemies[idx].active )
			{				
				if ( isPlayerNear( idx ) )
				{	
					if (	this.enemies[idx].anim == 0 ||
							this.enemies[idx].anim == 1 )
					{
						//face player
						facePlayer( idx );									
						// timers[0] is counted down in update and set to 1000 when an attack ends,
						// so attacks cannot repeat until that time has passed.
						if ( this.enemies[idx].timers[0] <= 0 )
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );	
							this.enemies[idx].nextAnim=3;
						}
						else
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );
							this.enemies[idx].nextAnim=0;
						}
					}
				}
				else
				{
					//turn around
					facePlayer( idx );									
					this.enemies[idx].nextAnim=1;
				}
			}
			else
			{							
				if (	this.enemies[idx].anim == 0 ||
						this.enemies[idx].anim == 1 )
				{
					this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
					this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );	
					this.enemies[idx].nextAnim=0;						
				}
			}

			break;

		case 1:
			if ( this.enemies[idx].active )
			{				
				if ( isPlayerNear( idx ) )
				{	
					if (	this.enemies[idx].anim == 0 ||
							this.enemies[idx].anim == 1 )
					{
						//face player
						facePlayer( idx );									
						if ( this.enemies[idx].timers[0] <= 0 )
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );	
							this.enemies[idx].nextAnim=3;
						}
						else
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );
							this.enemies[idx].nextAnim=0;
						}
					}
				}
				else
				{
					//turn around
					facePlayer( idx );									
					this.enemies[idx].nextAnim=1;
				}
			}
			else
			{
				if ( isPlayerNear( idx ) )
				{	
					if (	this.enemies[idx].anim == 0 ||
							this.enemies[idx].anim == 1 )
					{
						//face player
						facePlayer( idx );									
						if ( this.enemies[idx].timers[0] <= 0 )
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );	
							this.enemies[idx].nextAnim=3;
						}
						else
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, idx );
							this.enemies[idx].nextAnim=0;
						}
					}
					else if (	this.enemies[idx].anim == 0 )
					{
						this.enemies[idx].nextAnim=1;						
					}												
				}
				else
				{
					if (	this.enemies[idx].anim == 0 )
					{						
						this.enemies[idx].nextAnim=1;
					}
				}				
			}
			break;

		default:
		}

		updateVelocity( idx );
	}

	/**
	 * When flipped, the x change keeps the right edge in place as the frame width changes, then
	 * applies the step. For example, with frameWidth 40, width 32 and step.x -3, x drops by 8+3 =
	 * 11. Width and height are then taken from the current frame.
	 */
	private void applyMovement( byte idx )
	{
		byte animSet = this.enemies[idx].type;
		byte anim = this.enemies[idx].anim;
		byte frame = this.enemies[idx].frame;
		PathData part = this.animSets[animSet].anims[anim].parts[frame];				
		
		if ( this.enemies[idx].flipped)
		{
			int difference = part.frameWidth - this.enemies[idx].position.width;
			this.enemies[idx].position.x -= (difference - this.enemies[idx].step.x);
		}
		else
			this.enemies[idx].position.x += this.enemies[idx].step.x;
		this.enemies[idx].position.y += this.enemies[idx].step.y;
		this.enemies[idx].position.width = part.frameWidth;
		this.enemies[idx].position.height = part.frameHeight;

	}

	/**
	 * do/while(false) lets each check leave with break. A hit needs a live enemy and a living
	 * player that is not invulnerable or in a transition, an attack frame past the first (animation
	 * 3 for type 0, animation 6 for type 1), and a player pose of 0, 1, 6 or 8.
	 */
	private void checkPlayerHit(byte idx)
	{
		do
		{
			if (this.enemies[idx].hitPoints<=0)
				break;


			if (this.engine.logic.actor.health<=0)
				break;					

			if ( GameLogic.invulnerable)
			   break;
			   
			if ( GameLogic.transition)
			   break;

			boolean attacking=false;

			if (this.enemies[idx].anim == 3 && this.enemies[idx].frame > 0 &&
				this.enemies[idx].type == 0 
				||
				this.enemies[idx].anim == 6 && this.enemies[idx].frame > 0 &&
				this.enemies[idx].type == 1			
			  )
			attacking=true;

			    if ( !attacking)
			      break;				

				// Pose 10 is the hit pose that is set below, so a player already being hit is not
				// hit again.
				if (	this.engine.logic.actor.state == 10 ) //already getting hit
					break;										
	
								
					if ((this.engine.logic.actor.state == 0 ||
				  		this.engine.logic.actor.state == 1 ||
				  		this.engine.logic.actor.state == 6 || 
				  		this.engine.logic.actor.state == 8 )
							)
					{											
						Rect bounds = new Rect();

						   // The player's hitbox is mirrored inside the bounds when direction is
						   // 1.
						   if ( this.engine.logic.actor.direction == 1)
							   bounds.x = this.engine.logic.actor.position.x + (this.engine.logic.actor.position.width - this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.x - this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.width);                  		
						   else
							 bounds.x = this.engine.logic.actor.position.x + this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.x;
						    							
						    bounds.y = this.engine.logic.actor.position.y + this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.y;
							bounds.width = this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.width;
							bounds.height= this.engine.logic.animations.anims[this.engine.logic.actor.state].parts[this.engine.logic.actor.frame].origin.height;
																			 							   
						  if (Game.intersects(this.enemies[idx].position, bounds))
						  {
							  
							  // The player turns opposite to the enemy's flip before switching
							  // into pose 10.
							  this.engine.logic.actor.flipped = !this.enemies[idx].flipped;
							  this.engine.logic.actor.direction = !this.engine.logic.actor.flipped ? (byte)0 : (byte) 1;
							  
							  this.engine.animOffset = 
								  this.engine.logic.animations.getSwitchOffset( 
										  this.engine.logic.actor.state, 
										  this.engine.logic.actor.frame, 
										  10, 
										  this.engine.logic.actor.flipped);


					     	  this.engine.startAnim( 10, this.engine.animOffset);
					     	  if (GameScreen2.getInstance().sounds.canPlay(2))
					     		 GameScreen2.getInstance().sounds.playChecked();																									
						  }
					}						
		}while(false);
	}

	
	
	
	/**
	 * Solid enemies have finished and are skipped entirely. timers[0] counts down every frame for
	 * all others, in the units of Game.timer.elapsed.
	 */
	public final void update()
	{
		for ( byte i=0 ; i<this.count ; i++)						
		{		
			if ( this.enemies[i].removed==true) continue;		

			this.enemies[i].timers[0] -= Game.timer.elapsed;
						
			if ( this.enemies[i].type==0 )
			{
				//detect they are on the right level
				if ( this.enemies[i].position.y>=this.engine.logic.actor.position.y && 
					 this.enemies[i].position.y<=this.engine.logic.actor.position.y+this.engine.logic.actor.position.height )
				{												
					// Converts both centres and the enemy's foot row to tile indices. For example,
					// a player at x 90 with width 20 and 16 px tiles is in column 100/16 = 6.
					int waist_AX=(this.engine.logic.actor.position.x+(this.engine.logic.actor.position.width>>1))/TileMap2.tileWidth;
					int foot_EY=(this.enemies[i].position.y+this.enemies[i].position.height)/TileMap2.tileHeight;									
					int waist_EX=(this.enemies[i].position.x+(this.enemies[i].position.width>>1))/TileMap2.tileWidth;
										
					int min,max,x,y,attr,cellFlags;
					boolean inSight=true;
					max=waist_EX;
					min=waist_AX;					
					
					if (waist_AX>waist_EX)
					{
						max=waist_AX;
						min=waist_EX;											
					}
										
					// Every column between the two centres must have FLAG_BIT1 on the foot row,
					// and the row above must not have attribute 2 or 3. Otherwise sight is
					// blocked. do/while(false) gives a single pass that can exit with break.
					for (x=max;x>=min;x--)
					{
						y=foot_EY;												
						do
						{							
							cellFlags=TileMap2.getFlags(TileMap2.tileData[y][x]);
							attr=TileMap2.getAttribute(TileMap2.tileData[y-1][x]);
							
							if ((cellFlags & TileMap2.FLAG_BIT1) != TileMap2.FLAG_BIT1 )
							{
								inSight=false;
								break;
							}
							else						
							{
								if ( attr==2 || attr==3 )
								{
									inSight=false;
									break;
								}
							}

						}						
						while(false);											
						
						if ( inSight==false )
							break;
					}
					
					if ( inSight)
						this.enemies[i].active=true;
					else
						this.enemies[i].active=false;							
				}
				else
					this.enemies[i].active=false;							

			
				byte animSet = this.enemies[i].type;
																			
				// Animation 0 is the hand-off point where the next animation chosen into nextAnim
				// takes effect.
				if (this.enemies[i].anim==0)
					this.enemies[i].anim=this.enemies[i].nextAnim;
				
				Mesh mesh;
				
				
				switch (this.enemies[i].anim)
				{																															
					
					case 0: //standing	
		
						mesh = this.animSets[animSet].anims[this.enemies[i].anim];
						this.enemies[i].frame++;			
						if (this.enemies[i].frame>=(byte)mesh.frameCount)
						{
							this.enemies[i].anim=0;
							this.enemies[i].frame=0;
						}
						
						break;
						
					case 1: //walking	
						
						mesh = this.animSets[animSet].anims[this.enemies[i].anim];
						this.enemies[i].frame++;			
						if (this.enemies[i].frame>=(byte)mesh.frameCount)
						{
							// The walking loop restarts at frame 1 here, while updateAnimation
							// restarts it at 0.
							this.enemies[i].anim=1;
							this.enemies[i].frame=1;
						}
						
						break;
						
					case 3: //bonk	
						mesh = this.animSets[animSet].anims[this.enemies[i].anim];
						this.enemies[i].frame++;			
						if (this.enemies[i].frame>=(byte)mesh.frameCount)
						{
							// Sets the cooldown that updateAi checks before the next attack.
							this.enemies[i].timers[0]=1000;  //attack cooldown
							this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame-1, 0, this.enemies[i].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, i );
							
						}
						
						break;
					case 4: //bubble
						mesh = this.animSets[animSet].anims[this.enemies[i].anim];
						this.enemies[i].frame++;			
						if (this.enemies[i].frame>=(byte)mesh.frameCount)
						{
							this.enemies[i].removed=true;
							this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame-1, 0, this.enemies[i].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, i );
							
						}
						
						break;
						
					case 2: //hurting	
						mesh = this.animSets[animSet].anims[this.enemies[i].anim];
						this.enemies[i].frame++;			
						if (this.enemies[i].frame>=(byte)mesh.frameCount)
						{
							this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame-1, 0, this.enemies[i].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, i );
							// Damage is applied once, when the hurt animation ends.
							this.enemies[i].hitPoints-=hurtDamage;																																								
						}
					
						break;

				default:
				}
				
				// Once hit points reach zero, the enemy switches to the bubble animation, whose
				// end sets removed and removes it from updates.
				if (this.enemies[i].hitPoints<=0 &&
					!(this.enemies[i].anim==4))			
				{
					this.enemies[i].anim=4;
					this.enemies[i].frame=0;
				}
				
				
				
				this.updateVelocity(i);		
				this.updateAi(i);		
				this.setWalkStep(i);

			    Rect r= new Rect();
				r.x=this.enemies[i].position.x;
				r.y=this.enemies[i].position.y;
				r.width=this.enemies[i].position.width;
				r.height=this.enemies[i].position.height;			
				TileMap2.moveAndCollide(r, this.enemies[i].step, 3);
							
				if ( TileMap2.triggerType==3 ||
				     TileMap2.triggerType==2	)
				{										
					if (this.isPlayerNear(i))
					{
						if (	this.enemies[i].anim == 1 )
						{
							// x is saved before startAnimAt and written back after it, so that
							// call never moves the enemy. The step is zeroed so the enemy stops at
							// the wall.
							int savedX = this.enemies[i].position.x;
							this.engine.animOffset =  this.animSets[ this.enemies[i].type ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame, 0, this.enemies[i].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 0, i );
							this.enemies[i].position.x = savedX;
							this.enemies[i].nextAnim=0;
							this.enemies[i].step.x=0;
						}
					}
					else
					{
						switch (this.enemies[i].behaviour){
							case 0:
								if (	this.enemies[i].anim == 1 )
								{
										int savedX = this.enemies[i].position.x;
										this.engine.animOffset =  this.animSets[ this.enemies[i].type ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame, 0, this.enemies[i].flipped );
										this.engine.startAnimAt( 0, this.engine.animOffset, 0, i );
										this.enemies[i].position.x = savedX;
										this.enemies[i].nextAnim=0;
										this.enemies[i].step.x=0;
								}
								break;
							case 1:
								if (	this.enemies[i].anim == 1 )
								{
										// In behaviour 1 a walker turns back at a wall: hit type 3
										// sets the flip and hit type 2 clears it.
										if (TileMap2.triggerType==3 && !this.enemies[i].flipped)					    	    
											this.enemies[i].flipped = true;
										else if (TileMap2.triggerType==2 && this.enemies[i].flipped)											
											this.enemies[i].flipped = false;
										this.setWalkStep(i);
								}
								break;
						}
					}										
					this.updateVelocity(i);
				}										
			}
			else
			{
				this.updateAnimation(i);
				this.checkTrigger(i);
				this.setWalkStep(i);

			    Rect r= new Rect();
				r.x=this.enemies[i].position.x;
				r.y=this.enemies[i].position.y;
				r.width=this.enemies[i].position.width;
				r.height=this.enemies[i].position.height;			
				TileMap2.moveAndCollide(r, this.enemies[i].step, 3);
							
				if ( TileMap2.triggerType==3 ||
				     TileMap2.triggerType==2	)
				{										
					if (this.isPlayerNear(i))
					{
						if (	this.enemies[i].anim == 5 )
						{
							int savedX = this.enemies[i].position.x;
							this.engine.animOffset =  this.animSets[ this.enemies[i].type ].getSwitchOffset( this.enemies[i].anim, this.enemies[i].frame, 0, this.enemies[i].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 1, i );
							this.enemies[i].position.x = savedX;
							this.enemies[i].nextAnim=0;
							this.enemies[i].step.x=0;
						}
					}
					else if (	this.enemies[i].anim == 5 )
					{
						if (TileMap2.triggerType==3 && !this.enemies[i].flipped)					    	    
							this.enemies[i].flipped = true;
						else if (TileMap2.triggerType==2 && this.enemies[i].flipped)											
							this.enemies[i].flipped = false;
						this.setWalkStep(i);
					}
				}										
			}
			
			this.applyMovement(i);
			this.checkPlayerHit(i);

			
		}
	}		
	
	
	/**
	 * Only runs once the line of sight is established (active set). When the rows overlap and the
	 * player is near, an idle or awake enemy receives (nextAnim 6) or idles. Otherwise an idle or
	 * awake enemy is sent to awake (nextAnim 5).
	 */
	private void checkTrigger( byte idx )
	{
		if ( this.enemies[idx].active == false)			
			return;

		{
			//detect they are on the right level
			Rect playerSpan = new Rect();
			Rect enemySpan = new Rect();
			playerSpan.x=0;
			playerSpan.y=(short)this.engine.logic.actor.position.y;
			playerSpan.width=1;
			playerSpan.height=(short)this.engine.logic.actor.position.height;
			enemySpan.x=0;
			enemySpan.y=(short)this.enemies[idx].position.y;
			enemySpan.width=1;
			enemySpan.height=(short)this.enemies[idx].position.height;

			if (Game.intersects(playerSpan,enemySpan))
			{						
				if (this.isPlayerNear(idx))
				{	
					if (	this.enemies[idx].anim == 0 ||
							this.enemies[idx].anim == 5 )
					{
						//face player
						facePlayer( idx );									
						if ( this.enemies[idx].timers[0] <= 0 )
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );	
							this.enemies[idx].nextAnim=6;
						}
						else
						{
							this.engine.animOffset =  this.animSets[ this.enemies[idx].type ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 0, this.enemies[idx].flipped );
							this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );
							this.enemies[idx].nextAnim=0;
						}
						return;
					}
					else
						return;
				}
				else
				{
					//turn around
					if (	this.enemies[idx].anim == 0 ||
							this.enemies[idx].anim == 5 )
						facePlayer( idx );									
					else
						return;
				}
			}
			else		
			{
				if (	this.enemies[idx].anim == 0 ||
						this.enemies[idx].anim == 5 )
					;
				else
					return;
			}

			this.enemies[idx].nextAnim=5;
		}						
	}			

	private void updateAnimation(byte idx)
	{
		byte animSet = this.enemies[idx].type;				

		if (this.enemies[idx].anim==0)
		{					
			this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, this.enemies[idx].nextAnim, this.enemies[idx].flipped );
			this.engine.startAnimAt( this.enemies[idx].nextAnim, this.engine.animOffset, 1, idx );
		}		

		if (this.enemies[idx].anim==1)
		{					
			// timers[1] is the recharge set after hitLimit receives. The walk sprite drops back to
			// nextAnim 0 once it runs out.
			this.enemies[idx].timers[1] -= Game.timer.elapsed;
			if ( this.enemies[idx].timers[1] <= 0 )
			{
				this.enemies[idx].nextAnim=0;
				this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, this.enemies[idx].nextAnim, this.enemies[idx].flipped );
				this.engine.startAnimAt( this.enemies[idx].nextAnim, this.engine.animOffset, 1, idx );
			}
		}				
		
		Mesh mesh;
		
		switch (this.enemies[idx].anim)
		{																														
			case 0: //standing	
	
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					this.enemies[idx].anim=0;
					this.enemies[idx].frame=0;
				}
				break;						
			case 5: //awake	
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					this.enemies[idx].anim=5;
					this.enemies[idx].frame=0;
				}
				break;							
			case 1: //walking	
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					this.enemies[idx].anim=1;
					this.enemies[idx].frame=0;
				}
				break;				
			case 3: //bonk	
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame-1, 0, this.enemies[idx].flipped );
					this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );
					this.enemies[idx].hitPoints-=hitDamage;
					
					//crude win state trigger
					boolean defeated=false;
					if (this.enemies[idx].hitPoints <= 0)
						defeated=true;
					
					if (this.enemies[idx].hitPoints <= 0 &&
						!(this.enemies[idx].removed) &&
						!(this.enemies[idx].anim==2))
					{
						this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame, 2, this.enemies[idx].flipped );
						this.engine.startAnimAt( 2, this.engine.animOffset, 1, idx );
					}					
					
					if ( defeated)
					{						
						Game.uiState = 9;
						GameScreen.setDialogMode((byte)3);
						
						// The text index depends on the stage. Other stages keep the current
						// Cursor.messageIndex.
						if ( Game.levelIndex == 2 )
							Cursor.messageIndex = 111;
						else if ( Game.levelIndex == 5 )
							Cursor.messageIndex = 113;	
						else if ( Game.levelIndex == 7 )
							Cursor.messageIndex = 115;
							
						else if ( Game.levelIndex == 9 )
							Cursor.messageIndex = 117;
						
						Game.setFontStyle(GameScreen.canvasView.textArea,1);
						GameScreen.showMessage( Game.strings[Cursor.messageIndex].getBytes() );
					}					
				}
				break;
			case 4: //bubble
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					//remove this enemy
					this.enemies[idx].active=false;
					this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame-1, 0, this.enemies[idx].flipped );
					this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );
					
					//follow to next stage
					Game.exitCheckEnabled = true;					
					this.engine.exitRect.x = this.engine.cursor.layers[0][0].posX;
					this.engine.exitRect.y = this.engine.cursor.layers[0][0].posY;
					this.engine.exitRect.width = 20;
					this.engine.exitRect.height = 48;						
					this.engine.cursor.layers[0][0].timer = -1;
					this.engine.cursor.layers[0][0].type = 18;						
					
				}	
				break;				
			case 2: //dying	
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				// Checked before the increment, so the sound starts only once, on the second
				// frame.
				if (this.enemies[idx].frame==1)
				{
					GameScreen2.getInstance().stopSounds();
					GameScreen2.getInstance().playSound((byte)6);
				}
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{
					this.enemies[idx].removed=true;
					this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame-1, 0, this.enemies[idx].flipped );
					this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );
					this.enemies[idx].active=false;

					//follow to next stage
					Game.exitCheckEnabled = true;					
					this.engine.exitRect.x = this.engine.cursor.layers[0][0].posX;
					this.engine.exitRect.y = this.engine.cursor.layers[0][0].posY;
					this.engine.exitRect.width = 20;
					this.engine.exitRect.height = 48;						
					this.engine.cursor.layers[0][0].timer = -1;
					this.engine.cursor.layers[0][0].type = 18;						
				}
			
				break;
			case 6: //receive		
				mesh = this.animSets[animSet].anims[this.enemies[idx].anim];
				this.enemies[idx].frame++;			
				if (this.enemies[idx].frame>=(byte)mesh.frameCount)
				{            
					// hitCount is static, so it is shared by every enemy. After hitLimit receives
					// it resets, and timers[1] is loaded with rechargeTime (6000 in every stage
					// that sets it).
					++hitCount;
					this.enemies[idx].timers[0] = 1000;
                    if (hitCount>=hitLimit)
                    {
                    	this.enemies[idx].timers[1] = rechargeTime;					    		
						this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame-1, 1, this.enemies[idx].flipped );
						this.engine.startAnimAt( 1, this.engine.animOffset, 1, idx );									                    
						hitCount=0;
                    }
                    else
                    {
						this.engine.animOffset = this.animSets[ animSet ].getSwitchOffset( this.enemies[idx].anim, this.enemies[idx].frame-1, 0, this.enemies[idx].flipped );
						this.engine.startAnimAt( 0, this.engine.animOffset, 1, idx );									                        
                    }                    	
				}
			
				break;
		default:
		}	
							
		this.updateVelocity(idx);
	}		

	
	/**
	 * Width and height are refreshed from the current frame before clipping. A type 1 enemy is
	 * drawn only while active is set. Type 0 enemies are always drawn when not removed.
	 */
	final void render(Graphics g)
	{				
	  for (int i=0; i< this.count; i++)
	  {
		  if (this.enemies[i].removed!=false) continue;

		  	byte animSet = this.enemies[i].type;
			byte anim = this.enemies[i].anim;
			byte frame = this.enemies[i].frame;					
			PathData part = this.animSets[animSet].anims[anim].parts[frame];
			this.enemies[i].position.width = part.frameWidth;
			this.enemies[i].position.height = part.frameHeight;
			
			short dx = (short) ((this.enemies[i].position.x) - Game.cameraX);
			short dy = (short) ((this.enemies[i].position.y) - Game.cameraY);		

			if (	( this.enemies[i].type == 1 && this.enemies[i].active )	||
					( this.enemies[i].type == 0 ) 
			    ){				
				if ( Game.clipArea( this.enemies[i].position, Game.cameraX, Game.cameraY)>0 )
					this.animSets[this.enemies[i].type].draw( g, this.enemies[i].flipped, this.enemies[i].anim, this.enemies[i].frame, dx, dy);									
				}
	  } // end for						
	} // end render	
}
