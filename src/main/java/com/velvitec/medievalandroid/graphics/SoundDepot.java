/*
 * Plays game sound effects through a SoundPool and looping menu music through a MediaPlayer, gated
 * by sound and music switches persisted in RMSDepot. initialize must run after RMSDepot has been
 * created, because the constructor reads both switches from it and preloads the effects; instance
 * throws until initialize has run. Index 0 (SOUND_MENU) takes the MediaPlayer path, and every
 * other index is looked up in soundIdMap to get its pool id. The setters save each switch with
 * synchronize so it survives restarts, and setMusicEnabled also starts or stops the music.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.velvitec.medievalandroid.R;

import java.util.HashMap;
import java.util.Map;

public class SoundDepot {

	private static SoundDepot instance;
	private SoundPool soundPool;
	private MediaPlayer mediaPlayer; 
	private Context context;
	/**
	 * Static, so each new instance overwrites them with the stored values and all callers share
	 * them.
	 */
	public static boolean soundIsEnabled = true;
	public static boolean musicIsEnabled = true;
	
	public static final int SOUND_MENU = 0;
	public static final int SOUND_ARROW = 1;
	public static final int SOUND_ARROW_ARCHER = 2;
	public static final int SOUND_DEATH1 = 3;
	public static final int SOUND_DEATH2 = 4;
	public static final int SOUND_DEATH3 = 5;
	public static final int SOUND_STONE = 6;
	public static final int SOUND_SWORD1 = 7;
	public static final int SOUND_SWORD2 = 8;
	public static final int SOUND_SWORD3 = 9;
	public static final int SOUND_ARROW_HITTING1 = 10;
	public static final int SOUND_ARROW_HITTING2 = 11;
	public static final int SOUND_ARROW_HITTING3 = 12;
	public static final int SOUND_ARROW_HITTING4 = 13;
	public static final int SOUND_CATAPULT = 14;
	public static final int SOUND_FLAME = 15;
	public static final int SOUND_HORSE = 16;
	public static final int SOUND_CATAPULT_DEATH = 17;
	public static final int SOUND_CASTLE_DEATH = 18;
	public static final int SOUND_EXPLOSION  = 19; 
	public static final int SOUND_WIN = 20;
	public static final int SOUND_LOSE = 21;
	public static final int SOUND_FLAG = 22;
	public static final int SOUND_SWITCH = 23;
	public static final int SOUND_BUILDING1 = 24;
	public static final int SOUND_BUILDING2 = 25;
	public static final int SOUND_BUYING1 = 26;
	public static final int SOUND_BUYING2 = 27;
	public static final int SOUND_NO_RESOURCES1 = 28;
	public static final int SOUND_NO_RESOURCES2 = 29;
	public static final int SOUND_CANNOTBUILD = 30;
	public static final int SOUND_MUSTUPGRADE = 31;
	
	/**
	 * Indexed by the SOUND_ constants, so entry i must be the raw resource for constant i.
	 */
	int[] soundResources = new int[]{
		    R.raw.menu,
		    R.raw.arrow1,
		    R.raw.arrow2,
		    R.raw.death,
		    R.raw.death2,
		    R.raw.death3,
		    R.raw.hittingstone,
		    R.raw.sword1,
		    R.raw.sword2,
		    R.raw.sword3,
		    R.raw.hitting1,
		    R.raw.hitting2,
		    R.raw.hitting3,
		    R.raw.hitting4,
		    R.raw.catapult,
		    R.raw.flame,
		    R.raw.horse,
		    R.raw.catapultdeath,
		    R.raw.castle,
		    R.raw.explosion,
		    R.raw.win,
		    R.raw.lose,
		    R.raw.flag,
		    R.raw.switch_sound,
		    R.raw.building_2_final,
		    R.raw.building_troops_final,
		    R.raw.excellent_final,
		    R.raw.wise_choice_final,
		    R.raw.no_gold_final,
		    R.raw.no_resources_final,
		    R.raw.cannotbuild, 
		    R.raw.mustupgrade}; 
	/**
	 * Must equal the number of entries in soundResources (32), because the constructor's loop
	 * reads that many.
	 */
	private int soundsCount = 32;

	/**
	 * Maps a SOUND_ index to the id that SoundPool.load returned. Index 0 is never stored here.
	 */
	private Map<Integer,Integer> soundIdMap;
	
	private SoundDepot(Context _context) {
		soundIsEnabled = RMSDepot.instance().loadInt("soundEnabled", 1)!=0;
		musicIsEnabled = RMSDepot.instance().loadInt("musicEnabled", 1)!=0;
		// Allows at most four effects to play at once, on the music audio stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mediaPlayer = new MediaPlayer();
		context = _context;
		soundIdMap = new HashMap<Integer, Integer>();
		// the menu music (index 0) is played through the MediaPlayer, not the SoundPool
		for(int i=1;i<soundsCount;i++){
		    soundIdMap.put(i, soundPool.load(context, soundResources[i], 1));
		    Log.d("SoundDepot", "PUTTING SOUND INTO MAP "+i+":" +soundIdMap.get(i));
		}
	}

	public static void initialize(Context context){
		// Each call builds a new instance, which reloads every effect into a new SoundPool.
		instance = new SoundDepot(context);
	}

	public static SoundDepot instance(){
		if(instance==null)
			throw new RuntimeException("instance not initialized");

		return instance;
		
	}
	
	public void playSound(int soundIndex){
		// The two-argument overload does not read the position, so passing the origin has no
		// effect.
		playSound(soundIndex, new CGPoint(0, 0));
	}
	
	public void release(){
		soundPool.release();
		mediaPlayer.release();
	}
	
	public void stopSound(int sound) {
		if(sound == SOUND_MENU){
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			// reset returns the player to its idle state, which lets the next playSound call
			// setDataSource again.
			mediaPlayer.reset();
		}
	}

	public boolean isSoundEnabled() {
		return soundIsEnabled;
	}
	
	public boolean isMusicEnabled() {
		return musicIsEnabled;
	}	

	public void playSound(int soundIndex, CGPoint position) {
		//TODO sound at position
		Log.d("SoundDepot", "Sound: PLAYING SOUND "+soundIndex);
		if(soundIndex == SOUND_MENU){
			if(musicIsEnabled){
				try{
					// A raw resource is stored inside the package, so setDataSource needs the
					// descriptor together with its start offset and length. prepare runs
					// synchronously before looping playback starts.
					AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundResources[soundIndex]);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mediaPlayer.prepare();
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
					afd.close();
				} catch (Exception e){
					// Failures are only logged, and the music stays silent.
					Log.e("playSound", e.toString());
				}
			}
		} else {
			if(soundIsEnabled){
				// Plays the effect at full left and right volume, priority 1, no loop and normal
				// rate. SoundPool returns a streamId of 0 when the effect could not be played.
				int streamId = soundPool.play(soundIdMap.get(soundIndex), 1, 1, 1, 0, 1f);
				Log.d("SoundDepot", "Playing soundPool soundId="+soundIdMap.get(soundIndex)+" streamId="+streamId);
			}
		}
	}

	public void setSoundEnabled(boolean isEnabled){
		soundIsEnabled = isEnabled;
		// Stored as 1 or 0, which the constructor reads back with a != 0 check. synchronize
		// commits the value at once.
		RMSDepot.instance().saveInt(soundIsEnabled?1:0, "soundEnabled");
		RMSDepot.instance().synchronize();
	}
	
	public void setMusicEnabled(boolean isEnabled){
		musicIsEnabled = isEnabled;
		RMSDepot.instance().saveInt(musicIsEnabled?1:0, "musicEnabled");
		RMSDepot.instance().synchronize();
		// Turning music on starts the menu music immediately, and turning it off stops and resets
		// the player.
		if(isEnabled){
			playSound(SOUND_MENU, new CGPoint(0,0));
		} else {
			stopSound(SOUND_MENU);
		}
	}
}
