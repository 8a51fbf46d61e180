/**
 * A racer driven by a state machine. updateState moves accel through countdown, ramp-up to
 * targetPos, cruise, braking and recovery pulses, and a decay after activation. advance turns
 * accel into sub-segment speed and carries whole segments into position. decideSteer picks a steer
 * direction that updateSteerState turns into a sprite steer state. steerToTrack places the racer
 * from the runNes tables, and the blocked flag set by updateBlocked overrides that placement.
 */
public class RacerState {
	//変数定義↓
	 short accel,position,speed;
	 
	 /**
	  * The constructor never sets state, so it starts at 0, which is STATE_WAIT, until startRace
	  * or another transition runs.
	  */
	 byte state,waitTicks;
	 static byte STATE_WAIT=0,STATE_COUNTDOWN=1,STATE_ACCEL=2,STATE_CRUISE=3,STATE_BRAKE=4,STATE_RECOVER=5
	 				,STATE_ACTIVE=6,STATE_END=7;; 
	 short brakeCount,recoverCount;
	 static short ACCEL_RATE=10;
	 short targetPos;
	 static byte SEGMENT_LENGTH=20;
		byte steerState;
	 short lateralPos,screenY;
	 short pendingShift;
	 short pendingSpeed;
	 boolean blocked;
	 byte laneIndex;
	 static short CENTER_X = 88,TRACK_WIDTH = 208;
	 byte pendingSteer;

		RacerState( short pos, int target) {
	    	 accel = (short)0;
	    	 steerState=0;
			 position = (short)pos;
			 speed = 10;
			 lateralPos=(short)(CENTER_X-50);
			 screenY=0;
			 pendingShift = 0;
	 		this.pendingSpeed = 0;
			 blocked = false;
			 laneIndex = 0;
			 pendingSteer=-1;
			 brakeCount = (short)0;
			 recoverCount = (short)0;
			 waitTicks=0;
			 this.targetPos = (short)target;
			  }

		// Accessor methods
	    int getPosition() { return position; }
	    int getSpeed() { return speed; }

		/**
		 * Speed update - acceleration and position advance
		 * 単なる　速度と　位置の　加算だけだね
		 */
		void advance() {
			// Speed grows by accel/16; for example accel 160 adds 10 per call, so the starting
			// speed 10 reaches 20, position gains 1 and speed returns to 0.
			speed += (accel >> 4);

			speed += pendingSpeed;
			pendingSpeed = 0;

			if (speed >= SEGMENT_LENGTH) {
				position += speed / SEGMENT_LENGTH;
				speed %= (byte)SEGMENT_LENGTH;
			}

		}
		 /**
		  * Sets or clears the blocked flag from the relative position and offset
		  */
		 void updateBlocked(int trackStructure,int playerX){
			 // Blocking needs playerX between -60 and -10, the racer behind trackStructure, and a
			 // state below STATE_ACTIVE. It clears once rel reaches 1 or falls under -6.
			 if( (playerX<-10) && (playerX>-60) && (position-trackStructure)<0 
							&& (blocked==false) && (this.state < this.STATE_ACTIVE)){
				blocked = true;
			} 
			if ( (blocked== true) && ( ( (position-trackStructure)>=1 ) 
						|| ( (position-trackStructure)<-6)		)	) {
				blocked = false;
			}
		}
		 
		 /**
		  * Track following: lateral position and screen Y update
		  */
		 void steerToTrack(int trackStructure,int[][][] runNes,int playerX ){
					int idx=((position-trackStructure)>=0)?(position-trackStructure):0;
					int rel=(position-trackStructure);

	   
	   if (idx < runNes[0].length){
		   // A blocked racer snaps to the midpoint of the two bounds, or 30 above it unless
		   // playerX is at or below -30.
		   if (blocked) {
			   if(playerX<=-30){
			   		lateralPos= (short)((runNes[0][idx][1]+runNes[0][idx][0]) >>1);
			   		}else{
			   			lateralPos= (short)( ((runNes[0][idx][1]+runNes[0][idx][0]) >>1) +30);
			   		}
			   } else if(rel>=0 && rel<3){
				if(position>(10)){
					// Near the front (rel 0 to 2), the target is half of playerX plus both bounds,
					// e.g. bounds 40 and 136 with playerX 0 give 88; the racer steps 2 toward it
					// per call.
					if (lateralPos < ((playerX+(runNes[0][idx][1]+runNes[0][idx][0]) ) >> 1)) {
						lateralPos += 2;
					} else if (lateralPos > ((playerX+(runNes[0][idx][1]+runNes[0][idx][0]) ) >> 1)) {
						lateralPos -= 2;
					}	
				}else{//位置が10以下のときだね
					lateralPos =(short)(runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2));	
				}
			} else if( (rel>=3) &&(rel<8) ){
				// For rel 3 to 7 the racer steps 4 toward the quarter point and is clamped there
				// so it cannot overshoot.
				if (lateralPos >  (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2) )) {lateralPos -= 4;
				    if (lateralPos < (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2))) {
						lateralPos = (short) (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2));
				    }
					} else if (lateralPos <  (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2))) {lateralPos += 4;
				    if (lateralPos > (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2))) {
						lateralPos = (short) (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2));
				    }
					}	
			}else{
				lateralPos = (short) (runNes[0][idx][0] + ((runNes[0][idx][1]- runNes[0][idx][0]) >> 2));
			}
	   }
				
	   // Unlike the decaying shift in RacerDriver, the queued shift here is applied once and
	   // cleared.
	   lateralPos+= pendingShift;
	   pendingShift=0;
	   
	   // When rel is past the end of the table, screenY keeps its last value.
	   if(rel<runNes[0].length){
	   if (rel < 0) {
        screenY = (short)(  runNes[1][0][0] -(rel*SEGMENT_LENGTH ) -speed + (SEGMENT_LENGTH - (TRACK_WIDTH - runNes[1][0][3]))   );  
        }else{
        	
	     screenY = (short)((runNes[1][rel][0])-(((runNes[1][rel][0]) - (runNes[1][rel][3])) * speed / SEGMENT_LENGTH));
	   }
	  }
		// Here laneIndex is the rendering level from idx/3, clamped to 0-4, not a speed step.
		laneIndex = (byte) (idx / 3);
	    // clamp to 0-4
	    if (this.laneIndex < 0) laneIndex = 0;
	    else if ( laneIndex > 4)laneIndex= 4;
		}

	  /**
	   * Get steer state for rendering (0-4)
	   */
	   int getSteerState() {
		   	return steerState;
		}

	   /**
	    * Get lane index for rendering (track index / 3, clamped to 0-4)
	    */
	   int getLaneIndex() {
		   return laneIndex;
	   }
	   int getLateralPos() {
		   return lateralPos;
	   }
		int getScreenY(){
			return screenY;
		}
	 
		/**
		 * Decide the pending steer direction toward the race line (-1: none)
		 */
	   void decideSteer(int trackStructure,int playerX,int[][][] runNes){
		   int rel=(position-trackStructure);

	// pendingSteer is 0 when the racer is below the same target steerToTrack uses and 1 when
	// above; an exact match leaves the previous value. Outside the window it is -1.
	if( (rel>=0)&&(rel<3) &&(  (byte)state < (byte)this.STATE_ACTIVE)  ){
		if(position>=10){
		   if (lateralPos < ((playerX+(runNes[0][rel][1]+runNes[0][rel][0]) ) >> 1)) {
		    pendingSteer = 0;
		   } else if (lateralPos > ((playerX+(runNes[0][rel][1]+runNes[0][rel][0]) ) >> 1)) {
		    pendingSteer = 1;
		   }
		}else{
			pendingSteer=-1;
		}
	 }else{
	   pendingSteer = -1;
	  }	
	 }
	   
	   void updateSteerState( int trackStructure,int limit,int playerX,int[][][] runNes ) {
		   int rel=(position-trackStructure);
		   
	  if( (rel>=0)&&(rel<3) &&(  (byte)state < (byte)this.STATE_ACTIVE) && (position>=10) ){
		   		     if (pendingSteer == 0) {
		   		      if (steerState == 0) {
		   		       steerState = 3;
		   		      } else if (steerState == 3) {
		   		       steerState = 4;
		   		      } else if ((steerState == 1) | (steerState == 2)) {
		   		       steerState--;
		   		      }
		   		     } else if (pendingSteer == 1) {
		   		      if (steerState ==0) {
		   		       steerState = 1;
		   		      } else if (steerState == 1) {
		   		       steerState = 2;
		   		      } else if (steerState == 3) {
		   		       steerState = 0;
		   		      } else if (steerState == 4) {
		   		       steerState = 3;
		   		      }	
		   		     } else if (pendingSteer == -1) {
		   		      steerState = 0;
		   		     }
	  }else if( (rel>=0)&&( rel<=limit+5) ) {
	   if (lateralPos < (CENTER_X) -(10) ) {
	    steerState = 3; // KEEP LEFT
	   } else if (lateralPos >(CENTER_X)+(10)) {
	    steerState = 1; // KEEP RIGHT
	   } else {
	    steerState = 0; // NORMAL
	   }
	  }
	}

	   		/**
	    	* Queue a lateral shift and speed change
	    	*/
	   		 void queueShift(int shift, int speedChange) {
	   		 	pendingShift = (short) shift;
	   		 	this.pendingSpeed = (short) speedChange;
	   		 }
	   		 
	   		 //State machine update
	   		  void updateState(){
		   			  if(  (state==this.STATE_COUNTDOWN)  ){
		   				// With waitTicks 10 the countdown decrements over ten calls and switches
		   				// to STATE_ACCEL on the eleventh.
		   				if(waitTicks==0){
		   					state=STATE_ACCEL;
		   				}else{
		   				waitTicks--;
		   				}
		   			  }else if( (state==this.STATE_ACCEL) && (accel<targetPos) ){
		   				// Ramps accel by ACCEL_RATE (10) per call and enters cruise on the call
		   				// that reaches targetPos.
		   				accel +=ACCEL_RATE;
		   				if(accel>=targetPos){
			   				state=STATE_CRUISE;
		   				}
		   			  }else if(state==STATE_CRUISE){
			   				accel=targetPos;
		   			  }else if( state==STATE_BRAKE){
			   				// Example startBraking(60): accel gains 60, 40, then 20, and on the
			   				// third call brakeCount hits 0, so the state returns to ACCEL or
			   				// CRUISE by comparing accel with targetPos.
			   				accel +=brakeCount;
			   				brakeCount-=20;
			   				if( (brakeCount<=0) ){
			   					if(accel<targetPos){
				   					state=STATE_ACCEL;
			   					}else{
				   					state=STATE_CRUISE;
			   					}
		   						brakeCount=0;
			   				}
			   			}else if( state==STATE_RECOVER){
			   				// Example startRecovering(-60): accel loses 60, 40, then 20; if accel
			   				// is then still positive the ramp or cruise resumes, otherwise a
			   				// 10-tick countdown restarts.
			   				accel +=recoverCount;
			   				recoverCount+=20;
			   				if( recoverCount>=0 ){
			   					if(accel>0){
				   					if(accel<targetPos){
					   					state=STATE_ACCEL;
				   					}else{
					   					state=STATE_CRUISE;
				   					}
			   					}else{
			   					state=this.STATE_COUNTDOWN;
				   				waitTicks=10;
			   					}
		   						recoverCount=0;
			   				}
			   			}else if( (state==STATE_ACTIVE)  ){
			   				// After activation accel falls by 40 per call until it goes negative,
			   				// then it is set to 0 and the state ends.
			   				accel-=40;
			   				if(accel<0){
				   				state=STATE_END;
				   				accel=0;
			   				}
		   			  }
				}
	   	 
	   			  void activate(){
	   		      	state=STATE_ACTIVE;
	   		      	blocked=false;
	   		      }
	   		      
	   			  void startBraking(int v){
	   		      	state=STATE_BRAKE;
	   		      	brakeCount=(short) v;
	   		      }

	   			  void startRecovering(int v){
	   		      	state=STATE_RECOVER;
	   		      	recoverCount=(short) v;
	   		      }

	   			  /**
	   			   * A racer at position 0 ramps up from accel 0; any other racer cruises, and the
	   			   * next updateState sets accel straight to targetPos.
	   			   */
	   			  void startRace(){
	   		      	if( position==0 ){
	   		      	state=STATE_ACCEL;	   			      		
	   		      	}else{
	   		      		state=STATE_CRUISE;//Start cruising
	   		      	}
	   		      }
	   		      
	   			  boolean isWaiting(){
	   		      	if(state==STATE_WAIT){
	   		      		return true;
	   		      	}else{
	   		      		return false;
	   		      	}
	   			  }  
	   		      
	   		      boolean isActive(){
	   		      	if(state==this.STATE_ACTIVE){
	   		      		return true;
	   		      	}else{
	   		      		return false;
	   		      	}
	   			  }
  
}
