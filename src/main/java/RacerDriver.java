/**
 * A racer whose position counts whole track segments while speed holds progress inside the current
 * 20-unit segment. updateSpeed moves it forward or in reverse by a per-lane step plus any queued
 * speed change. steerToTrack then places it sideways and on screen from the runNes tables, indexed
 * by its distance from trackStructure. updateOffTrack sets the offTrack and recovering flags that
 * steerToTrack reads. queueShift leaves a lateral shift that steerToTrack spends one unit per
 * call.
 */
public class RacerDriver {
    byte laneIndex,direction;// lane (speed step index), direction (0: forward, 1: reverse)
    byte steerPhase,steerLevel;
    byte speed;
    short position,lateralPos,screenY;
    short pendingShift;//slide
    short pendingSpeed;
    boolean offTrack,recovering;
    boolean active;
    // Speed step per lane index
    private static byte[] SPEED_STEPS = { 6, 3, 4};
    private static byte SEGMENT_LENGTH=20;
	private static short CENTER_X = 88;
	private static short TRACK_WIDTH = 208;

		RacerDriver( short initPosition, byte lane, byte defaultDir) {
		this.laneIndex = lane;
		 steerPhase=0;
		this.direction = defaultDir;
		 steerLevel=0;
		position=initPosition;
		speed=0;
		lateralPos=0;
		screenY=0;
		pendingShift = 0;
		pendingSpeed=0;
		offTrack = false;
		recovering=false;
		active=false;
	  }

	// Accessor methods
    int getPosition() { return position; }
    int getSpeed() { return speed; }
    
	/**
	 * Speed update - lane-based movement and position advance
	 */
	void updateSpeed() {
		// Forward example: laneIndex 0 adds 6, so speed 18 becomes 24, position gains 24/20 = 1
		// and speed keeps 24 % 20 = 4.
		if(direction==0){
			speed += SPEED_STEPS[laneIndex];
			speed += pendingSpeed;
			pendingSpeed = 0;
			if (speed >= SEGMENT_LENGTH) {
				position += speed / SEGMENT_LENGTH;
				speed %= (byte)SEGMENT_LENGTH;
				}
		}else{// reverse
			speed -= SPEED_STEPS[laneIndex];
			speed += pendingSpeed;
			pendingSpeed = 0;
			if (speed < 0) {
			// Reverse example: speed 2 with laneIndex 1 drops to -1, position changes by -1/20 - 1
			// = -1 and speed becomes 20 + (-1 % 20) = 19.
			position += speed / SEGMENT_LENGTH - 1;
			speed = (byte)( SEGMENT_LENGTH + speed % SEGMENT_LENGTH );
		}
		}
	}
	
	/**
	 * Track following: lateral position, screen Y, steer phase and steer level update
	 */
	void steerToTrack(int trackStructure,  int[][][] runNes, int playerX, int limit) {
		// A racer behind trackStructure gives a negative rel, and idx is clamped to 0 so the table
		// rows stay addressable; rel keeps the sign for the screen Y branch.
		int idx=((position-trackStructure)>=0)?(position-trackStructure):0;
		int rel=(position-trackStructure);

		if (idx < runNes[0].length){
			if(direction==1){
				  // Reverse racers sit a quarter of the span in from runNes[0][idx][0]; forward
				  // racers that are not active sit a quarter in from runNes[0][idx][1].
				  lateralPos = (short) (  runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2) );
			}else if(!active){
				  if( (offTrack==true)||(recovering==true) ) {
					   if(recovering==false){
						   // While offTrack and not recovering, the racer snaps to the midpoint of
						   // the two bounds, or 20 below it when playerX is under 20.
						   if(playerX>=(20)){
							   lateralPos = (short)((runNes[0][idx][1]+runNes[0][idx][0]) >>1);
						   }else{
							   lateralPos = (short)( ((runNes[0][idx][1]+runNes[0][idx][0]) >>1) -(20) );
						   }
						}else{
						   // Recovering drifts 2 per call toward the quarter point near bound [1],
						   // clamps once past it and ends recovery.
						   lateralPos += 2;
						   if(lateralPos-(runNes[0][idx][1] - ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2))>0){
						    lateralPos = (short) (  (runNes[0][idx][1] - ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2)) );
						    recovering=false;
						   }
					  }
				  }else{
					  lateralPos = (short) (  runNes[0][idx][1] - (((runNes[0][idx][1])- runNes[0][idx][0]) >> 2) );
				  }
				}

		// The queued shift decays by one toward zero per call, so queueShift(5, ...) adds
		// 5+4+3+2+1 = 15 over five calls.
		lateralPos+= pendingShift;
		if(pendingShift>0){pendingShift--;}else if(pendingShift<0){pendingShift++;}
	
	if(rel>=0){
	     // Interpolates between columns 0 and 3 of the row by speed/20, e.g. 200 and 180 with
	     // speed 10 give 200 - 20*10/20 = 190.
	     screenY = (short)((runNes[1][rel][0]) -(((runNes[1][rel][0]) - (runNes[1][rel][3])) * speed / SEGMENT_LENGTH));
	   }	else{
		     screenY = (short)(  runNes[1][0][0] -(rel*SEGMENT_LENGTH ) -speed + (SEGMENT_LENGTH - (TRACK_WIDTH - runNes[1][0][3]))   );
	   }
	}
	   // Switching sides takes two calls: phase 1 must return to 0 before it can become 2, and the
	   // reverse; outside the range the phase resets.
	   if (rel <=(4)+limit ) {
		    if (lateralPos >= (CENTER_X)+(20)) {
		    	if (steerPhase == 2) {
		    		steerPhase = 0;
		    	} else if (steerPhase == 0) {
		    		steerPhase = 1;
		    	}
		    } else if (lateralPos <= (CENTER_X)-(20)) {
			    if (steerPhase == 1) {
			    	steerPhase = 0;
			    } else if (steerPhase == 0) {
			    	steerPhase = 2;
			    }
		    }
	   }else{
	    steerPhase = 0;// NORMAL
	   }

	   // Example: idx 7 gives level 2, and any idx of 15 or more is held at 4.
	   steerLevel = (byte) (idx / 3);
	    // clamp to 0-4
	   if (steerLevel < 0) steerLevel = 0;
	    else if (steerLevel> 4)steerLevel= 4;
	}

	
	int getLaneIndex() {
		return laneIndex;
	 }

	   /**
	    * Get steer phase for rendering (0-2)
	    */
	int getSteerPhase() {
		  return steerPhase;
	   }

	   /**
	    * Get steer level for rendering (track index / 3, clamped to 0-4)
	    */
	int getSteerLevel() {
		   return steerLevel;
	   }

		int getLateralPos() {
		   return lateralPos;
		}
		int getScreenY(){
			return screenY;
		}
   

	/**
	 * Queue a lateral shift and speed change
	 */
	 void queueShift(int shift, int speedDelta) {
	 	pendingShift = (short) shift;
	 	pendingSpeed = (short) speedDelta;
	 }

	 /**
	  * Get direction (0: forward, 1: reverse)
	  */
	 int getDirection(){
	 		return direction;
	 	}
	 
	  void updateOffTrack(int trackStructure,int playerX,int playerSpeed){
		  // Only forward racers go off track: playerX between 10 and 60, the racer behind
		  // trackStructure, and playerSpeed under 120. The flag clears at rel >= 8, which also
		  // starts recovery, or at rel < -3.
		  if(direction==0){
		  if( playerX>10 && playerX<60 && (position-trackStructure)<0 
					&& (offTrack==false) && playerSpeed<120){
				offTrack = true;
			} 
			if ( (offTrack== true) && ( ( (position-trackStructure)>=8 ) 
						|| ( (position-trackStructure)<-3)		)	) {
				offTrack = false;
				if( (position-trackStructure)>=8 ){
					recovering=true;
					}
				}
		  }
	 	}
	  void setActive( boolean value){
		  active=value;
	  }
	  boolean isActive(){
		  return active;
	  }
}
