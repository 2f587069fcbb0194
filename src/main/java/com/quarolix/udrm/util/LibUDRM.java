package com.quarolix.udrm.util;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibUDRM {
	
	private final static String TAG="Demo||LibUDRM";
	
	/**
	 * Values for PlayerMode; every back-end branch in this class tests PlayerMode against
	 * PLAYER_MODE_MEDIAPLAYER or PLAYER_MODE_FFMPEG.
	 */
	private static final int PLAYER_MODE_MEDIAPLAYER = 0x0;
    private static final int PLAYER_MODE_FFMPEG = 0x01;
    private static int PlayerMode = PLAYER_MODE_MEDIAPLAYER;
    /**
     * Values for PlayMode. They select which local agent UDRMAgentOTTStart launches and which URL
     * path it hands to the player.
     */
    private static final int PLAY_MODE_DIRECT=0x00;
    private static final int PLAY_MODE_M3U8_NOCHUNK = 0x01;
    private static final int PLAY_MODE_M3U8_CHUNK = 0x02;  
    private static final int PLAY_MODE_HTTP_CHUNK = 0x03;
    private static final int PLAY_MODE_PROXY = 0x04;
    /**
     * Static, so every LibUDRM object shares the mode; with the proxy default, start goes through
     * StartBackgroundAgent.
     */
    private static int PlayMode =PLAY_MODE_PROXY; 

    /**
     * State codes are compared directly with the integers returned by the back ends'
     * UDRMAgentOTTGetPlayState, so they must use the same numbering.
     */
    private static final int PLAY_STATE_NoTHINGSPECIAL=0x00;
    private static final int PLAY_STATE_OPENING = 0x01;
    private static final int PLAY_STATE_BUFRRING = 0x02;
    private static final int PLAY_STATE_PLAYING = 0x03;
    private static final int PLAY_STATE_PAUSED = 0x04;
    private static final int PLAY_STATE_STOPPED = 0x05;
    private static final int PLAY_STATE_ENDED = 0x06;
    private static final int PLAY_STATE_ERROR = 0x07;
     
    /**
     * In milliseconds: a position within 5000 of the duration counts as the end of the media.
     */
    private static final int END_OF_FILE_TIME = 5 * 1000;
    /**
     * Compared with a nanoTime difference divided by 1,000,000, so a stall must last more than
     * 10000 ms before recovery runs.
     */
    private static final int RETRY_TIMEOUT = 10 * 1000; //10s
    /**
     * Written only by the media-player branch of UDRMAgentOTTGetPlayState and read by isPlaying.
     */
    private int playStateMedia;
    
    /**
     * Stays null if LibUDRMPlayer.getInstance throws, because the static block only prints the
     * exception.
     */
    private static LibUDRMPlayer sInstance = null;
    private static LibUDRM sLibUdrmInstance = null;
    public int    mLibUDRMInstance  =   0;
    
    private LibMediaPlayer libMediaPlayer;
    /**
     * Playback position seen at the previous poll, in the same units as the duration; used both to
     * detect a stall and as the seek target for recovery.
     */
    private long lastPlayTime=0;
    /**
     * nanoTime of the last moment playback was known to be moving. Start, stop and each poll that
     * sees a changed position reset it.
     */
    private long lastTimePlayTimeNoChange=0;
    private String DRMURL=null;
	/**
	 * Raw URL given to the last start, kept so restarts and chunk-mode seeks can rebuild the local
	 * agent URL.
	 */
	private String lastURL=null;
	/**
	 * URL actually handed to the player after rewriting.
	 */
	private String lastPlayerURL=null;
    /**
     * 1 arms automatic restart on the error or ended states. Start sets it to 1; a stall near the
     * end sets it to 0 so the following ended state is left alone.
     */
    private long needRestart=1;
    
    /**
     * Enables the stall and end recovery in UDRMAgentOTTGetPlayState.
     */
    private boolean replayMode=false;
 
    public static final int UDRM_ERROR_OK = 0;
    
	//static vars init
    static {
    	// Created eagerly during class loading, so getInstance only returns this object and needs
    	// no locking.
    	sLibUdrmInstance = new LibUDRM();
    	
        //ffmpeg
        try {
        	
            sInstance = LibUDRMPlayer.getInstance();
            
        } catch (LibUDRMException e) {
            e.printStackTrace();
        }
        
    }
    
  //mediaplayer init
	{
		// Each LibUDRM object gets its own LibMediaPlayer; the static block creates the one that
		// getInstance returns.
		libMediaPlayer = new LibMediaPlayer();
	}
    
	/**
	 * Gives the surface only to the back end that PlayerMode selects.
	 */
	public void setDisplay(SurfaceHolder sh)
	{
		 if (PlayerMode == PLAYER_MODE_MEDIAPLAYER)
		 {
			 libMediaPlayer.setDisplay(sh);
		 
		 }
		 else
		 {
			 sInstance.setDisplay(sh);
		 }
		 
	}
	/**
	 * Gives each back end its own surface whatever the mode, so both can render.
	 */
	public void setDisplay2(SurfaceHolder sh,SurfaceHolder ffsh)
	{
		 libMediaPlayer.setDisplay(sh);
		 sInstance.setDisplay(ffsh);
	}
	
	
	public void init() throws LibUDRMException
	{
		
	        sInstance.init();
		 
	}
	
	//init
	public static LibUDRM getInstance() throws LibUDRMException
	{		
	        // Never actually throws; it returns the object built by the static initializer.
	        return sLibUdrmInstance;
	}	
	
	public boolean useIOMX()
	{
		  return sInstance.useIOMX();
	}
	  public static synchronized void useIOMX(boolean useit) {
		  LibUDRMPlayer.useIOMX(useit);
	    }
	  

	  public static synchronized void useIOMX(Context context) {
		  LibUDRMPlayer.useIOMX(context);
	    }
	  
	  public int [] fetch_cpu_info(){
	        return LibUDRMPlayer.fetch_cpu_info();
	    }
	  
	  /**
	   * In media-player mode the answer comes from playStateMedia, which changes only when
	   * UDRMAgentOTTGetPlayState is polled, so it is false until the first poll.
	   */
	  public boolean isPlaying()
	  {
		  if (PlayerMode ==PLAYER_MODE_FFMPEG) 
		  {
			  return sInstance.isPlaying();
		  }
		  else 
		  {
			   if (playStateMedia == PLAY_STATE_PLAYING) {
				  return true;
			  }
		  }
		  return false;
	  }
	/**********************************
	 *          UDRM  API
	 ***********************************/
	  public void nativeInit(boolean isRealdevice) throws LibUDRMException
	  {
		    sInstance.nativeInit(isRealdevice);
		 	  
	  }
	  
	  public int UDRMAgentInit()
	  {
		  return sInstance.UDRMAgentInit();
	  }
	  
	  public int UDRMAgentGetDRMVersion(byte [] pchDRMVersion, int [] u32DRMVersionLength)
	  {
		  return sInstance.UDRMAgentGetDRMVersion(pchDRMVersion, u32DRMVersionLength);
	  }
	  
	  public int UDRMAgentSetEnv(String pchAccountName, String pchAccountPassword, String pchMACAddr, String pchDeviceName, String pchDRMURL)
	  {
		  DRMURL = pchDRMURL;
		  return sInstance.UDRMAgentSetEnv(pchAccountName, pchAccountPassword, pchMACAddr, pchDeviceName, pchDRMURL);
	  }
	  
	  public int UDRMAgentGetDRMDeviceType()
	  {
		  return sInstance.UDRMAgentGetDRMDeviceType();
	  }
	  
	  public int UDRMAgentGetCertCommonName(byte [] pchCommonName, int [] u32CommanNameLength)
	  {
		  return sInstance.UDRMAgentGetCertCommonName(pchCommonName, u32CommanNameLength);
	  }
	  
	  public int UDRMAgentGetCertValidTime(byte [] pchValidFrom, int [] u32ValidFromLength, byte [] pchValidTo, int [] u32ValidToLength)
	  {
		  return sInstance.UDRMAgentGetCertValidTime(pchValidFrom, u32ValidFromLength, pchValidTo, u32ValidToLength);
	  }
	  
	  public int UDRMAgentGetLastError(byte [] pchErrorMsg, int [] u32ErrorMsgLength)
	  {
		  return sInstance.UDRMAgentGetLastError(pchErrorMsg, u32ErrorMsgLength);		  
	  }
	  
	  public List<HashMap<String,Object>> UDRMAgentGetDebugError()
	  {
		  // Always returns a one-element list holding a map with the keys ErrorNum and
		  // ErrorMessage.
		  List<HashMap<String, Object>> mListTmp = new ArrayList<HashMap<String,Object>>();
		  HashMap<String, Object> hashMap = new HashMap<String,Object>();
		  
		  byte [] pchErrorMsgDebug;
		  int [] u32ErrorMsgDebugLength = new int [2];
		  int u32ErrorNum;
		  
		  pchErrorMsgDebug = new byte [1024];
		  // Element 0 passes the buffer capacity in; element 1 is read back as the message length.
		  u32ErrorMsgDebugLength[0] = 1024;
		  u32ErrorNum = sInstance.UDRMAgentGetDebugError(pchErrorMsgDebug, u32ErrorMsgDebugLength);
          
          // Decoded with the platform default charset. A length above 1024 or below 0 makes the
          // String constructor throw; a length of 0 gives an empty message.
          String strErrorInfo = new String(pchErrorMsgDebug, 0, u32ErrorMsgDebugLength[1]);
		  
		  hashMap.put("ErrorNum", u32ErrorNum);
		  hashMap.put("ErrorMessage", strErrorInfo);
		  
		  mListTmp.add(hashMap);
		  
		  return mListTmp;
	  }
	  
	  public int UDRMAgentGetDRMStage(byte [] pchDRMStage, int [] u32DRMStageLength)
	  {
		  return sInstance.UDRMAgentGetDRMStage(pchDRMStage, u32DRMStageLength);
	  }
	  
	  public int UDRMAgentDestroy()
	  {
		  return sInstance.UDRMAgentDestroy();
	  }
	  
	  public int UDRMAgentCheckDeviceStatus()
	  {
		  return sInstance.UDRMAgentCheckDeviceStatus();
	  }
	  

	  public void  UDRMAgentOTTStop()
	  {
		  System.out.println("stoping");
		  
		  // Resetting the stall timer here keeps the first poll after a restart from measuring
		  // time spent before the stop.
		  lastTimePlayTimeNoChange =System.nanoTime();
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		    libMediaPlayer.UDRMAgentOTTStop();
		  }
		  else
		  {
			 sInstance.UDRMAgentOTTStop();
		  }
		  StopM3u8ChunkAgent(); 
	  }
	  
	  /**
	   * Returns 7 when the local agent yields no port. Otherwise it returns 0 in media-player mode
	   * or the LibUDRMPlayer result. u32PlayTime is forwarded only to the media player; the other
	   * branch passes sInstance.mLibUDRMInstance in that slot.
	   */
	  public int UDRMAgentOTTStart(String pchAccountName, String pchAccountPassword, String pchMACAddr, String pchDeviceName, 
                                     String pchPlayURL, String pchAuthorizationURL, int u32PlayTime)
	  {
		   int agentPort=0;
		   

           lastTimePlayTimeNoChange =System.nanoTime();
           // The unrewritten URL is saved before any case below replaces pchPlayURL.
           lastURL=pchPlayURL;
           needRestart=1;
			// Stopping first tears down the previous player and chunk agent before a new agent is
			// started.
			UDRMAgentOTTStop();
		  // rewrite the play URL to point at the local agent, depending on the play mode
		  switch (PlayMode)
			 {
			   case PLAY_MODE_DIRECT:
				     break;
			   case PLAY_MODE_M3U8_NOCHUNK:  
				     agentPort=StartM3u8ChunkAgent(pchPlayURL);
				     if (agentPort > 0)
					 {
						 String strM3u8URL = String.format("http://127.0.0.1:%d/0.m3u8", agentPort);
						 pchPlayURL = strM3u8URL; 
					 }
				     else
				     {
				    	 return 7;
				     }
					 break;
			   case PLAY_MODE_M3U8_CHUNK:  
					 agentPort=StartM3u8ChunkAgent(pchPlayURL);
					 if (agentPort > 0)
					 {
						 String strM3u8URL = String.format("http://127.0.0.1:%d/1.m3u8", agentPort);
						 pchPlayURL = strM3u8URL; 
					 }
					 else
					 {
					    	return 7;
					 }
					 break;
			   case PLAY_MODE_HTTP_CHUNK: 
				          	 
					     agentPort=StartM3u8ChunkAgent(pchPlayURL);
					     if (agentPort > 0)
						 {
							 String strM3u8URL = String.format("http://127.0.0.1:%d/1.ts", agentPort);
							 pchPlayURL = strM3u8URL; 
						 }
					     else
					     {
					    	 return 7;
					     }
					 break;
			   
			   case PLAY_MODE_PROXY: 
				          	 
				        // The background agent receives the original URL; the player is then
				        // pointed at the agent's proxy path.
				        agentPort=StartBackgroundAgent(pchPlayURL);
				        pchPlayURL.indexOf(pchPlayURL,7);  
				        
				        if (agentPort > 0)
					    {
						 // strip the "http://" prefix and route the rest through the local proxy
						 String strM3u8URL = String.format("http://127.0.0.1:%d/proxy/", agentPort)+pchPlayURL.substring(7, pchPlayURL.length());
						 pchPlayURL = strM3u8URL; 
					    }
					     else
					    {
					    	return 7;
					    }
					 break;
			   default:
				     break;
			 }
		
		  Log.d("LibUDRM", "PlayerMode :"+PlayerMode);
		  Log.i("LibUDRM", "pchAuthorizationURL : "+pchAuthorizationURL);
		  if (PlayerMode==PLAYER_MODE_MEDIAPLAYER)
		  {
			  libMediaPlayer.UDRMAgentOTTStart(pchAccountName, pchAccountPassword, pchMACAddr, pchDeviceName, 
		                pchPlayURL, pchAuthorizationURL, u32PlayTime);
			  // The rewritten URL is recorded only after the media player has been started.
			  lastPlayerURL=pchPlayURL;
			  Log.i(TAG, "OTTstart mediaplayer start");
			  return 0;
		  }
		  else
		  {
		        lastPlayerURL=pchPlayURL;
			    Log.i(TAG, "OTTstart ffmpeg start");
	            return sInstance.UDRMAgentOTTStart(pchAccountName, pchAccountPassword, pchMACAddr, pchDeviceName, 
	                    pchPlayURL, pchAuthorizationURL, sInstance.mLibUDRMInstance);
		  }
		
	  }
	  

	  /**
	   * Returns the back end's state, except that in replay mode it may report PLAY_STATE_PLAYING
	   * while it hides a stall, a restart or a reseek from the caller.
	   */
	  public int UDRMAgentOTTGetPlayState()
	  {
		  int state=-1;
		  
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  { 
		       state=libMediaPlayer.UDRMAgentOTTGetPlayState();
		       // Cached for isPlaying, which has no media-player query of its own.
		       playStateMedia=state;
		  }
		  else
		  {
			    state= sInstance.UDRMAgentOTTGetPlayState();
		  }
		  
		  Log.i(TAG, "UDRMAgentOTTGetPlayState : "+state);
		  
		  if (replayMode==true)
		  {
		  if ((state!=PLAY_STATE_PLAYING)&&(state!=PLAY_STATE_BUFRRING))
		  {
			 if ((state==PLAY_STATE_ERROR)||(state==PLAY_STATE_ENDED))
			 {
				 if (needRestart==1)
				 {

					 // A duration of 0 or less means the stream has no known length, so recovery
					 // restarts it from lastURL with empty credentials instead of seeking.
					 if (this.UDRMClientOTTGetDuration()<=0)
					 {
						 state=PLAY_STATE_PLAYING;
						 UDRMAgentOTTStop();
						 UDRMAgentOTTStart("","","","",lastURL,lastURL,0);
						
					 }
					 else
					 {
						 // Reseeks only if the last position was more than 5000 before the end.
						 // With duration 600000 and lastPlayTime 120000 the gap is 480000, so it
						 // seeks to 120000; with lastPlayTime 597000 the gap is 3000 and the ended
						 // state is returned.
						 if ((this.UDRMClientOTTGetDuration()-lastPlayTime)>END_OF_FILE_TIME) 
						 {
							 state=PLAY_STATE_PLAYING;
							 UDRMClientOTTSetCurrentPlaybackTime(lastPlayTime);
						 }
					 }
				 }
			 }
			 else
			 {
				 // Other non-playing states, such as opening or paused, refresh the timer so time
				 // spent in them never counts as a stall.
				 lastTimePlayTimeNoChange =System.nanoTime();
			 }
		  }
		  else
		  {
             // playback time stuck: retry after RETRY_TIMEOUT
             if ((this.UDRMClientOTTGetCurrentPlaybackTime()==lastPlayTime)&&(this.UDRMClientOTTGetCurrentPlaybackTime()!=0))
             {
      
            	 // A position stuck at the same non-zero value for, say, 12000 ms exceeds
            	 // RETRY_TIMEOUT and triggers recovery; shorter stalls only wait.
            	 if ((System.nanoTime()-lastTimePlayTimeNoChange)/1000000 > RETRY_TIMEOUT)
            	 {
            		 
            		 if (this.UDRMClientOTTGetDuration()>0)
            		 {
            			 
            			 // Stuck within the last 5000 of the media counts as finished: playback is
            			 // stopped and needRestart is cleared so the later ended state does not
            			 // restart it.
            			 if ((this.UDRMClientOTTGetDuration()-this.UDRMClientOTTGetCurrentPlaybackTime())<END_OF_FILE_TIME)
                		 {
                			 UDRMAgentOTTStop();
                			 needRestart=0;
                		 }
                		 else
                		 {
                			 // Stuck earlier in the media: seek to the stuck position, which makes
                			 // the back end reload from there.
                			 UDRMClientOTTSetCurrentPlaybackTime(lastPlayTime);
                		 }
            		 }
            		 else
            		 {
            		 
            			 // No known duration: restart the whole session from the saved URL.
            			 UDRMAgentOTTStop();
            		     UDRMAgentOTTStart("","","","",lastURL,lastURL,0);
            		 }
            	 }
            	 // Reported as playing for as long as the position stays stuck, including before
            	 // the timeout expires.
            	 state=PLAY_STATE_PLAYING;
            	 
             }
             else
             {
            	 // The position moved or is still 0, so the stall timer starts again from now.
            	 lastTimePlayTimeNoChange =System.nanoTime();
             }
		    
		    // Queries the back end once more, so the saved value can differ from the one compared
		    // above.
		    lastPlayTime=this.UDRMClientOTTGetCurrentPlaybackTime();
		    
		  }
		  }
		  return state;
	  }
	  

	  public long UDRMClientOTTGetInitialPlaybackTime()
	  {
		  long vivo  = 0;
		  // Always 0; the wrapper does not track an initial time of its own.
		  return vivo;
	  }
	  
	  public long UDRMClientOTTGetCurrentPlaybackTime()
	  {
		  long vivo=0;
		  
		  if (PlayerMode==PLAYER_MODE_MEDIAPLAYER)
        	 {
        		vivo =libMediaPlayer.UDRMClientOTTGetCurrentPlaybackTime();
        	 }
        	else
        	 {
        		// Relative to the back end's own initial time, so the result counts from where
        		// this session began.
        		vivo= sInstance.UDRMClientOTTGetCurrentPlaybackTime()-sInstance.UDRMClientOTTGetInitialPlaybackTime();
        	 }
		  switch (PlayMode)
		  {
		   case PLAY_MODE_M3U8_NOCHUNK:
		   case PLAY_MODE_M3U8_CHUNK:
		   case PLAY_MODE_HTTP_CHUNK:
                         // Chunk agents restart from a seek offset, so their initial time is added
                         // back. An agent initial time of 300000 and a player time of 15000 give
                         // 315000.
                         vivo=vivo+sInstance.M3U8ChunkedAgentGetInitialPlaybackTime();
                         break;
		   default:
			             break;
		}
		  return vivo;
	  }
	  
	  public int UDRMClientOTTSetCurrentPlaybackTime(long nTime)
	  {
		  long duration =-1;
		  int ret=0;
		  
		  // Returns -1 without seeking when the duration is 0 or less, so streams with no known
		  // length cannot be seeked.
		  duration =this.UDRMClientOTTGetDuration();
         if (duration<=0)
         {
        	 return -1; 
         }
         
         switch (PlayMode)
         {
		  case PLAY_MODE_DIRECT:
		  case PLAY_MODE_PROXY:
			  
			  if (PlayerMode==PLAYER_MODE_MEDIAPLAYER)
		      {
        		
		          // The media-player result is not captured, so this path returns 0.
		          libMediaPlayer.UDRMClientOTTSetCurrentPlaybackTime(nTime);
		   
		      }
		      else
		      {
			      ret= sInstance.UDRMClientOTTSetCurrentPlaybackTime(nTime);
		      }
			  
			  break;
		  case PLAY_MODE_M3U8_NOCHUNK:  
		  case PLAY_MODE_M3U8_CHUNK: 
		  case PLAY_MODE_HTTP_CHUNK:
			       // seeking in chunk modes restarts the agent from the new initial time
			       UDRMAgentOTTStop();
			       ret= sInstance.M3U8ChunkedAgentSetInitialPlaybackTime(nTime);
			       // The restart uses lastURL and empty credentials, so a prior UDRMAgentOTTStart
			       // must have set lastURL.
			       UDRMAgentOTTStart("","","","",lastURL,lastURL,0);
			       break;
		  default:
			       break;
	      }
		  
			return ret;
		  
	  }
	  
	  public int UDRMClientOTTSetInitialPlaybackTime(long nTime)
	  {
		  
		 int ret =0;
		  
		  // Chunk modes set the agent's start time even in media-player mode; the other modes go
		  // to the active player. Unknown modes return 0.
		  switch (PlayMode)
		  {
		  case PLAY_MODE_DIRECT:
		  case PLAY_MODE_PROXY:
			  if (PlayerMode==PLAYER_MODE_MEDIAPLAYER)
			  {
				  ret= libMediaPlayer.UDRMClientOTTSetInitialPlaybackTime(nTime);
			  }
			  else
			  {
			      ret= sInstance.UDRMClientOTTSetInitialPlaybackTime(nTime);
			  }
              break;

          case PLAY_MODE_M3U8_NOCHUNK: 
          case PLAY_MODE_M3U8_CHUNK: 
          case PLAY_MODE_HTTP_CHUNK: 
               ret= sInstance.M3U8ChunkedAgentSetInitialPlaybackTime(nTime);
    	        break;
          default:
    	        break;
		  }
		  
		  return  ret;
	   
	  }
	  
	  public long UDRMClientOTTGetDuration()
	  {
		  // Stays -1 for a PlayMode outside the listed cases, which the seek and recovery logic
		  // treat as having no known duration.
		  long duration = -1;
		 
		  switch (PlayMode)
		  {
		   case PLAY_MODE_DIRECT:
		   case PLAY_MODE_PROXY:
			   
			   if (PlayerMode==PLAYER_MODE_MEDIAPLAYER)
			   {
				   duration = libMediaPlayer.UDRMClientOTTGetDuration();
			   }
			   else
			   {
			       duration = sInstance.UDRMClientOTTGetDuration();
			   }
			   break;

		   case PLAY_MODE_M3U8_NOCHUNK:
		   case PLAY_MODE_M3U8_CHUNK: 
		   case PLAY_MODE_HTTP_CHUNK:
				  duration = sInstance.M3U8ChunkedAgentGetDuration();
			      break;
		   default:
			      break;
		}
	    return duration;
		  
	  }
	  
	  public int UDRMAgentDeviceLocalPath(String pchLocalPath)
	  {
		  return sInstance.UDRMAgentDeviceLocalPath(pchLocalPath);
	  }
	  
	  public int UDRMAgentBindDevice(String pchAccountName, String pchAccountPassword, String pchMACAddr, String pchDeviceName)
	  {
		  return sInstance.UDRMAgentBindDevice(pchAccountName, pchAccountPassword, pchMACAddr, pchDeviceName);
	  }
	  
	  public int UDRMAgentGetBindedDeviceList(String pchAccountName, byte [] devicelist)
	  {
		  return sInstance.UDRMAgentGetBindedDeviceList(pchAccountName, devicelist);
	  }
	  
	  public int UDRMAgentUnbindDevice(String pchAccountName, String pchAccountPassword, String pchDRMID, String pchMACAddr, String pchDeviceName)
	  {
		  return sInstance.UDRMAgentUnbindDevice(pchAccountName, pchAccountPassword, pchDRMID, pchMACAddr, pchDeviceName);
	  }
	  
	  public int UDRMAgentCheckBindStatus()
	  {
		  return sInstance.UDRMAgentCheckBindStatus();
	  }
	  
	  public void UDRMAgentOTTPause()
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      libMediaPlayer.UDRMAgentOTTPause();
		  }
		  else
		  {
			  // In ffmpeg mode the pause is skipped when the back end reports a duration of
			  // exactly 0.
			  if (sInstance.UDRMClientOTTGetDuration()!=0)
			     sInstance.UDRMAgentOTTpause();
		  }
		
	  }
	  
	  /**
	   * The vout and render helpers return -1 in media-player mode without calling the back end;
	   * pauseVout and resumeVout below forward in either mode.
	   */
	  public static int initVout()
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return LibUDRMPlayer.initVout();
		  }
		 
	  }
	  
	  public static int resizeVout(int format,int fps)
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return LibUDRMPlayer.resizeVout(format,fps);
		  }
		 
	  }
	  
	  public static int pauseVout(int format,int fps)
	  {

		  return LibUDRMPlayer.pauseVout(format,fps);
		 
	  }
	  
	  public static int resumeVout(int format,int fps)
	  {
		
		  return LibUDRMPlayer.resumeVout(format,fps);
		
	  }
	  
	  public static int render()
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return LibUDRMPlayer.render();
		  }
		  
	  }
	  
	  public static int releaseVout()
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return LibUDRMPlayer.releaseVout();
		  }
		  
	  }
	  
	  public int UDRMAgentOTTGetBufferingPostion()
	  {
		  int res=-1;
		  
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  { 
			  // Media-player mode returns that player's buffer percentage; ffmpeg mode returns the
			  // back end's own value.
			  res= libMediaPlayer.getBufferPercent();
		  }
		  else
		  {
		      res= sInstance.UDRMAgentOTTGetBufferingPostion();
		  }
		  
		  return res;
		
	  }
	  
	  public int getVideoWidth()
	  {
          int res=-1;
		  
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  { 
			  res= libMediaPlayer.getVideoWidth();
		  }
		  else
		  {
		      res= sInstance.getVideoWidth();
		  }
		  
		  return res;
	  }
	  
	  public int getVideoHeight()
	  {
		  int res=-1;
		  
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  { 
			  res= libMediaPlayer.getVideoHeight();
		  }
		  else
		  {
		      res= sInstance.getVideoHeight();
		  }
		  
		  return res;
	  }
	  
	  public int UDRMAgentGetDRMID(byte [] pchDRMID, int [] u32DRMIDLength)
	  {
		  return sInstance.UDRMAgentGetDRMID(pchDRMID, u32DRMIDLength);
	  }
	  
	  public int UDRMAgentInitLog(int dwLogType, int dwLogLevel, String pchLogFilePath)
	  {
		  return sInstance.UDRMAgentInitLog(dwLogType, dwLogLevel, pchLogFilePath);
	  }
	
	  public int UDRMClientOTTSetBackwardTime(long ulTime)
	  {
		  // This method, the network-status, deinterlace and scale-mode setters return -1 in
		  // media-player mode because only LibUDRMPlayer supports them.
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return sInstance.UDRMClientOTTSetBackwardTime(ulTime);
		  }
	  }
	  
	  public int UDRMClientOTTSetNetworkStatus(int bstatus)
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return sInstance.UDRMAgentSetNetworkStatus(bstatus);
		  }
	  }
	  
	  /**
	   * Unlike UDRMClientOTTSetNetworkStatus, this forwards whatever the player mode is.
	   */
	  public int UDRMAgentSetNetworkStatus(int bstatus)
	  {
		  
		      return sInstance.UDRMAgentSetNetworkStatus(bstatus);
		  
	  }
	  
	  public int UDRMClientOTTSetDeinterlace(int mode)
	  {
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return sInstance.UDRMAgentSetDeinterlace(mode);
		  }
	  }
	  static public int UDRMClientOTTSetScaleMode(int mode)
	  {
		  
		  if (PlayerMode ==PLAYER_MODE_MEDIAPLAYER)
		  {
		      return -1;
		  }
		  else
		  {
		      return LibUDRMPlayer.SetScaleMode(mode);
		  }
	  }
	  
	  public int UDRMClientUnbindAllDevice(String userName,String passWord)
	  {
		  return LibUDRMPlayer.UDRMClientUnbindAllDevice(userName,passWord);
	  }
	  
	  
	  
	//EPG functions
		static public int UDRMEPGSaveToFile(String fileName)
		{
			return LibUDRMPlayer.UDRMEPGSaveToFile(fileName);
		}
		
		/**
		 * EPG, image and lifecycle helpers are static and forward to LibUDRMPlayer without
		 * checking PlayerMode.
		 */
		static public int UDRMEPGLoadFromFile(String fileName)
		{
			return LibUDRMPlayer.UDRMEPGLoadFromFile(fileName);
		}
		static public int UDRMImageEnhancement(int nmode,int nde,int nsha,int nshm,double dstrength,int ncole,int nhist,
				double dbrightness,double dcontrast,double dhue,double dsaturation)
		{
			return LibUDRMPlayer.UDRMImageEnhancement(nmode,nde,nsha,nshm,dstrength,ncole,nhist,dbrightness,dcontrast,dhue,dsaturation);
		}
		
		/**
		 * Returns nothing; the result is left in the caller's pchEPG buffer and epgLength array.
		 */
		static public void UDRMEPGGetPresentEventById(int channelId,byte [] pchEPG,int [] epgLength)
		{
			LibUDRMPlayer.UDRMEPGGetPresentEventById(channelId,pchEPG,epgLength);
		}
		
		static public void UDRMEPGGetFollowingEventById(int channelId,byte [] pchEPG,int [] epgLength)
		{
			LibUDRMPlayer.UDRMEPGGetFollowingEventById(channelId,pchEPG,epgLength);
		}
		static public void UDRMEPGFilePath(String str)
		{
			LibUDRMPlayer.UDRMEPGFilePath(str);
		}
		
		
		/**
		 * These activity hooks forward straight to LibUDRMPlayer; the caller chooses when to call
		 * each one.
		 */
		static public void nativeOnCreate()
		{
			LibUDRMPlayer.nativeOnCreate();
		}
		
		static public void nativeOnResume()
		{
			LibUDRMPlayer.nativeOnResume();
		}
		
		static public void nativeOnPause()
		{
			LibUDRMPlayer.nativeOnPause();
		}
		
		static public void nativeOnStop()
		{
			LibUDRMPlayer.nativeOnStop();
		}
	
	/**
	 * Starts the chunk agent with 8098 as the requested port, then polls for the real port every
	 * 50 ms, up to 50 times, which is about 2.5 s. It returns -1 if init fails. A port of 0 or
	 * less left after the timeout makes the caller return 7.
	 */
	private int StartM3u8ChunkAgent(String pchPlayURL)
	{
		int actualPort = -1;
		int waitTimeout = 50;
		int returnResult = -1;
		
        returnResult=sInstance.M3U8ChunkedAgentInit(pchPlayURL,8098);
		
		if (returnResult < 0) 
		{
			return -1;
		}
		else
		{
			actualPort = sInstance.M3U8ChunkedAgentGetPort();
			while (actualPort <= 0 && waitTimeout > 0) 
			{

				try {
						Thread.sleep(50);
				} catch (InterruptedException e) {
						// An interrupt is only printed and polling continues, so the wait is never
						// cut short.
						e.printStackTrace();
				}
				actualPort = sInstance.M3U8ChunkedAgentGetPort();
				waitTimeout--;
			}
		}
		 
		return actualPort;
		
	}
	
	private int StopM3u8ChunkAgent()
	{
	    	
		// The result is ignored by UDRMAgentOTTStop, which calls this on every stop whatever the
		// PlayMode.
		return sInstance.M3U8ChunkedAgentDeinit();
					     
    } 
	
	/**
	 * Same start-and-poll pattern as StartM3u8ChunkAgent, applied to background agent slot 0 with
	 * 8098 as the requested port.
	 */
	private int StartBackgroundAgent(String pchPlayURl)
	{
		int actualPort = -1;
		int waitTimeout = 50;
		int returnResult = -1;
		
        returnResult=sInstance.BackgroundAgentInit(0,pchPlayURl,8098);
		
		if (returnResult < 0) 
		{
			return -1;
		}
		else
		{
			actualPort = sInstance.BackgroundAgentGetPort(0);
			while (actualPort <= 0 && waitTimeout > 0) 
			{

				try {
						Thread.sleep(50);
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
				actualPort = sInstance.BackgroundAgentGetPort(0);
				waitTimeout--;
			}
		}
		 
		return actualPort;
		
	}
}
