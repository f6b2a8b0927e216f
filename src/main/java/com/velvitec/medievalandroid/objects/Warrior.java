/*
 * Simulates one battlefield unit (foot soldiers, riders, siege engines, flyers, the boss or a
 * castle) and draws it with GL. setType loads base stats for the kind, scales life, damage and
 * speed by level and difficulty, then calls initPoints to build the hit outline. Each frame, step
 * ages stuck arrows and splinters, moves the unit through moveAlongRoad, carries flags, and in
 * fight mode either strikes nearestWarrior or the paling directly or leaves a projectile in
 * _archerArrow. checkArrow tests incoming arrows against the outline and applies damage through
 * decLife. arrow(), money() and headShot() each hand out a result once and clear it. saveToRMS and
 * readFromRMS persist the state in a float array.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.NSMutableArray;
import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGAffineTransform;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Warrior extends Drawable {

	/**
	 * Kinds 7–13 are the friendly counterparts of kinds 0–6, in the same order. getType() and
	 * setType() rely on that offset of 7, and value doubles as the index into the per-type tables.
	 */
	public enum TYPES {
		WARRIOR_TYPE_ENEMY_KNIGHT(0), WARRIOR_TYPE_ENEMY_ARCHER(1), WARRIOR_TYPE_ENEMY_RIDER(
				2), WARRIOR_TYPE_ENEMY_CATAPULT(3), WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT(
				4), WARRIOR_TYPE_ENEMY_KAMIKADZE(5), WARRIOR_TYPE_ENEMY_CASTLE(
				6), WARRIOR_TYPE_FRIEND_KNIGHT(7), WARRIOR_TYPE_FRIEND_ARCHER(
				8), WARRIOR_TYPE_FRIEND_RIDER(9), WARRIOR_TYPE_FRIEND_CATAPULT(
				10), WARRIOR_TYPE_FRIEND_HEAVY_KNIGHT(11), WARRIOR_TYPE_FRIEND_KAMIKADZE(
				12), WARRIOR_TYPE_FRIEND_CASTLE(13), WARRIOR_TYPE_ENEMY_BALLON1(
				14), WARRIOR_TYPE_ENEMY_BALLON2(15), WARRIOR_TYPE_ENEMY_BALLON3(
				16), WARRIOR_TYPE_ENEMY_AIRSHEEP(17), WARRIOR_TYPE_ENEMY_BOSS1(
				18), WARRIOR_TYPE_ENEMY_BALLISTA(19);

		// Helper to get int and Enum type
		public final int value;

		private TYPES(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * Linear search over values(); returns null when no constant carries the number.
		 */
		public static TYPES get(int value) {
			for (int i = 0; i < TYPES.values().length; i++) {
				if (TYPES.values()[i].value() == value) {
					return TYPES.values()[i];
				}
			}
			return null;
		}

	};

	/**
	 * Length of every per-type table below; it must equal the 20 TYPES constants.
	 */
	public static final int WARRIOR_TYPE_COUNT__ = 20;
	public static boolean NO = false;
	public static boolean YES = true;
	/**
	 * Frames a money pop-up stays on screen. draw fades its alpha as _lastMoneyStep / SCORE_STEPS
	 * and shifts it by one unit per frame.
	 */
	public static final int SCORE_H = 15;
	public static final int SCORE_STEPS = 30;
	/**
	 * Starting value of _dead. After death, moveAlongRoad counts it down and draw uses (_dead /
	 * 200) * 2 as sprite alpha, so the factor drops below 1 once _dead is under 100. isDead()
	 * turns true below zero.
	 */
	public static final int DEAD_TIME = 200;
	public static final int SEQ_DIST = 20;
	/**
	 * Base stats per kind before setType's level and difficulty scaling. SPEED is the distance
	 * moved per moveAlongRoad call, RESET_TIME reloads _reset after a full attack cycle against a
	 * unit, and DISTANCE is the base for _battleDistance.
	 */
	public static final int KNIGHT_LIFE = 100;
	public static final float KNIGHT_SPEED = 0.2f;
	public static final int KNIGHT_DAMAGE = 10;
	public static final int KNIGHT_RESET_TIME = 0;

	public static final int ARCHER_LIFE = 80;
	public static final float ARCHER_SPEED = 0.22f;
	public static final int ARCHER_DAMAGE = 0;
	public static final int ARCHER_DISTANCE = 150;
	public static final int ARCHER_RESET_TIME = 100;

	public static final int RIDER_LIFE = 200;
	public static final float RIDER_SPED = 0.32f;
	public static final int RIDER_DAMAGE = 20;
	public static final int RIDER_RESET_TIME = 0;

	public static final float CATAPULT_SPEED = 0.1f;
	public static final int CATAPULT_LIFE = 800;
	public static final int CATAPULT_DAMAGE = 0;
	public static final int CATAPULT_DISTANCE = 300;
	public static final int CATAPULT_RESET_TIME = 200;

	public static final float BALLISTA_SPEED = 0.16f;
	public static final int BALLISTA_LIFE = 400;
	public static final int BALLISTA_DAMAGE = 0;
	public static final int BALLISTA_DISTANCE = 190;
	public static final int BALLISTA_RESET_TIME = 130;

	public static final float HEAVY_KNIGHT_SPEED = 0.18f;
	public static final int HEAVY_KNIGHT_LIFE = 150;
	public static final int HEAVY_KNIGHT_DAMAGE = 15;
	public static final int HEAVY_KNIGHT_RESET_TIME = 0;

	public static final float KAMIKADZE_SPEED = 0.45f;
	public static final int KAMIKADZE_LIFE = 65;
	public static final int KAMIKADZE_DAMAGE = 0;

	public static final int AIRSHEEP_LIFE = 150;

	public static final int BALLON_LIFE = 120;

	public int arrayNumber = 0;
	/**
	 * _enemyFlagTaken means this unit carries the opposing side's flag; _ourFlagTaken means it
	 * carries its own side's flag back. Either one halves speed() and the step in moveAlongRoad.
	 */
	public boolean _enemyFlagTaken = false, _ourFlagTaken;
	/**
	 * Per-unit random offset that spaces escorts behind a flag carrier at 20 + _dist.
	 */
	public float _dist = Rand.rand() % 15;
	/**
	 * Projectiles stuck in this unit. step advances them and drops dead ones, and saveToRMS stores
	 * them under child keys.
	 */
	public NSMutableArray<Arrow> _arrows;
	/**
	 * Splinters attached to this unit; each deals its damage() every fourth frame in step until it
	 * stops being alive.
	 */
	public NSMutableArray<Splinter> _splinters;
	int _life;
	public int _dead = DEAD_TIME;
	/**
	 * A random start frame staggers the walk cycles of units spawned together.
	 */
	public int _animationIndex = Rand.rand() % 8;
	public int _animCounter = 0;
	/**
	 * False mirrors the sprite in draw and, together with _isFriend, selects which road
	 * moveAlongRoad follows.
	 */
	public boolean _forward = YES;
	public float _angle = 0;
	/**
	 * Frame within the attack cycle. The blow lands or the shot is released when it equals
	 * fight_index for the kind.
	 */
	public float _damageStep = 0;
	public boolean _fight = NO;
	/**
	 * Melee default is Rand.rand() % 6 + 12; setType overrides it for ranged, flying and castle
	 * kinds.
	 */
	public float _battleDistance = Rand.rand() % 6 + 12;
	/**
	 * _reset counts down once per step. While it is positive, every fight tick sends _damageStep
	 * back to 0. It is reloaded from _resetTime when a cycle completes against a target.
	 */
	public int _resetTime = 0;
	public int _reset = 0;
	/**
	 * Stored kind, which may be a friendly value; use getType() for table lookups.
	 */
	public TYPES _warriorType;
	private TYPES type;
	public float _speed;
	public float _damage;
	public float _maxLife;
	/**
	 * objectId of the last type-2 arrow counted, so one such arrow damages this unit only once.
	 */
	public int _lastArrowId = -1;
	public boolean _isFriend;
	/**
	 * Hit outline in unit-local coordinates with y growing up from the feet. initPoints builds it
	 * and setType scales it. checkArrow tests only the segments i to i+1, so an outline that does
	 * not repeat its first point leaves its bottom edge open.
	 */
	public CGPoint _points[];
	/**
	 * Local point that checkArrow measures hit distance from, for the damage falloff and head-shot
	 * detection.
	 */
	public CGPoint _headPoint;
	public int _pointsSize;
	/**
	 * Target given through setNearestEnemy. With null, step marches, or attacks the paling when
	 * within 25 of it.
	 */
	public Warrior _nearestWarrior;
	/**
	 * Reward from the last hit; money() collects it and resets it to 0.
	 */
	public float _money;
	public int _deathIndex = 0;
	public int _damIndex = 0;
	public int _damTime = 0;
	public int _currentDamAnimations;
	/**
	 * Set on the airship's first kill so decLife parks it at life 1 only once.
	 */
	public boolean isAirshipDamaged = NO;
	public int _lastScore;
	public int _lastScoreStep;
	public int _lastMoney;
	public int _lastMoneyStep;

	/**
	 * A Consts.DIFFICULTY value; it selects the multipliers in setType, checkArrow and arrow().
	 */
	public int _difficulty;
	public boolean _canShoot = NO;
	public boolean _canFly = NO;
	public boolean _headShot = NO;
	public float _bossDistance = 85;
	/**
	 * Upgrade levels read by setType through getPercentSpeedByLevel and getPercentDamageByLevel,
	 * so they must be set before setType runs.
	 */
	public int _catapultLevel;
	public int _ridersLevel;
	public int _axemenLevel;
	public int _swordsmenLevel;
	public int _archerLevel;

	public int get_catapultLevel() {
		return _catapultLevel;
	}

	public void set_catapultLevel(int catapultLevel) {
		_catapultLevel = catapultLevel;
	}

	public int get_ridersLevel() {
		return _ridersLevel;
	}

	public void set_ridersLevel(int ridersLevel) {
		_ridersLevel = ridersLevel;
	}

	public int get_axemenLevel() {
		return _axemenLevel;
	}

	public void set_axemenLevel(int axemenLevel) {
		_axemenLevel = axemenLevel;
	}

	public int get_swordsmenLevel() {
		return _swordsmenLevel;
	}

	public void set_swordsmenLevel(int swordsmenLevel) {
		_swordsmenLevel = swordsmenLevel;
	}

	public int getArcherLevel() {
		return _archerLevel;
	}

	public void setArcherLevel(int archerLevel) {
		_archerLevel = archerLevel;
	}
	/**
	 * Speed multiplier per upgrade level: 1 gives 1.0, 2 gives 1.05, 3 gives 1.1, and any other
	 * value, including the default 0, gives 1.15. Example: a friendly rider at level 2 starts at
	 * 0.32 × 1.05 = 0.336 before level scaling.
	 */
	public float getPercentSpeedByLevel(int level) {
		float data = 1;

		if (level == 1) {
			data = 1;
		} else if (level == 2) {
			data = (float) 1.05;
		} else if (level == 3) {
			data = (float) 1.1;
		} else {
			data = (float) 1.15;
		}
		return data;
	}
	/**
	 * Damage multiplier per upgrade level: 1.0, 1.1, 1.2, and 1.3 for any other value. Example: a
	 * swordsman at level 3 gets 10 × 1.2 = 12 before setType's level factor.
	 */
	public float getPercentDamageByLevel(int level) {
		float data = 1;

		if (level == 1) {
			data = 1;
		} else if (level == 2) {
			data = (float) 1.1;
		} else if (level == 3) {
			data = (float) 1.2;
		} else {
			data = (float) 1.3;
		}
		return data;
	}
	/**
	 * Cleared when the kamikadze detonates. On iPadBuild, draw then skips its frames with an index
	 * above 381.
	 */
	public boolean _kamikazeShow = YES;
	/**
	 * Pending projectile or blast, collected once through arrow(). While it is non-null, no new
	 * one is made, so a unit holds at most one pending shot.
	 */
	public Arrow _archerArrow;
	public float _deltaY;
	/**
	 * Latch so the boss fires once per walk loop: it is set when the shot is made at frame 6 and
	 * cleared at frame 4.
	 */
	public boolean _isBossFired;
	public static final float MAX_LEVEL = 25;
	/**
	 * Level after setType's +1 bump for non-HARD difficulty. checkArrow scales arrow types 10 and
	 * 16 by it.
	 */
	public int _currentLevel;
	public static final float MIN_LIFE_K = 0.4f;
	public static final float MAX_LIFE_K = 4.0f;
	public static final float MIN_SPEED_K = 1.0f;
	public static final float MAX_SPEED_K = 2.0f;
	public static final float UPGRADE_K_SPEED_1 = 0.3f;
	public static final float UPGRADE_K_SPEED_2 = 0.5f;
	public static final float UPGRADE_K_DAM_1 = 0.3f;
	public static final float UPGRADE_K_DAM_2 = 0.5f;
	/**
	 * Wheel counter; draw turns each boss wheel (index % 40) × 9 degrees.
	 */
	public int _bossWheelIndex;
	public int _animationSpeed;
	public static final int ANIMATION_SPEED = 5;

	/**
	 * Copies the outline for _warriorType into _points, so _warriorType must already be set. Enemy
	 * kinds negate x, mirroring the friendly shape; friendly kinds copy the table as is. The
	 * iPadBuild tables hold the same numbers as the others, and setType does the build-specific
	 * scaling afterwards. An unmatched type leaves _points and _pointsSize unchanged.
	 */
	public void initPoints() {
		int knightPoints[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 }, { -6, 0 } };
		int kamikadzePoints[][] = { { 10, 0 }, { 2, 42 }, { -6, 42 },
				{ -2, 0 } };
		int archerPoints[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 }, { -6, 0 } };
		int heavyKnightPoints[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 },
				{ -6, 0 } };
		int riderPoints[][] = { { 24, 0 }, { 24, 44 }, { 6, 44 }, { 0, 66 },
				{ -8, 40 }, { -30, 50 }, { -10, 0 } };
		int ballistaPoints[][] = { { 30, 0 }, { 36, 19 }, { -25, 36 },
				{ -30, 0 } };

		int catapultPoints[][] = { { 36, 0 }, { 3, 64 }, { -3, 64 }, { -48, 0 } };
		int bossPoints[][] = { { 50, 0 }, { 30, 140 }, { -32, 140 },
				{ -28, 0 } };
		int castlePoints[][] = { { 95, 0 }, { 100, 135 }, { 45, 135 },
				{ 15, 155 }, { 14, 155 }, { -10, 135 }, { -100, 135 },
				{ -95, 0 }, { 95, 0 } };
		int enemyCastlePoints[][] = { { 95, 0 }, { 100, 135 }, { 35, 135 },
				{ 1, 155 }, { -1, 155 }, { -35, 135 }, { -100, 135 },
				{ -95, 60 }, { 95, 0 } };
		int ballonPoints[][] = { { 6, 0 }, { 8, 24 }, { 28, 52 }, { 28, 63 },
				{ 0, 75 }, { -28, 63 }, { -28, 52 }, { -8, 24 }, { -6, 0 } };
		int airShipPoints[][] = { { 36, 4 }, { 38, 24 }, { 44, 58 },
				{ 30, 74 }, { -34, 74 }, { -44, 58 }, { -48, 50 }, { -16, 10 },
				{ 36, 4 } };
		int knightPointsiPad[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 }, { -6, 0 } };
		int kamikadzePointsiPad[][] = { { 10, 0 }, { 2, 42 }, { -6, 42 },
				{ -2, 0 } };
		int archerPointsiPad[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 }, { -6, 0 } };
		int heavyKnightPointsiPad[][] = { { 6, 0 }, { 4, 42 }, { -2, 42 },
				{ -6, 0 } };
		int riderPointsiPad[][] = { { 24, 0 }, { 24, 44 }, { 6, 44 },
				{ 0, 66 }, { -8, 40 }, { -30, 50 }, { -10, 0 } };
		int ballistaPointsiPad[][] = { { 30, 0 }, { 36, 19 }, { -25, 36 },
				{ -30, 0 } };
		int catapultPointsiPad[][] = { { 36, 0 }, { 3, 64 }, { -3, 64 },
				{ -48, 0 } };
		int bossPointsiPad[][] = { { 50, 0 }, { 30, 140 }, { -32, 140 },
				{ -28, 0 } };
		int castlePointsiPad[][] = { { 95, 0 }, { 100, 135 }, { 45, 135 },
				{ 15, 155 }, { 14, 155 }, { -10, 135 }, { -100, 135 },
				{ -95, 0 }, { 95, 0 } };
		int enemyCastlePointsiPad[][] = { { 95, 0 }, { 100, 135 },
				{ 35, 135 }, { 1, 155 }, { -1, 155 }, { -35, 135 },
				{ -100, 135 }, { -95, 60 }, { 95, 0 } };
		int ballonPointsiPad[][] = { { 6, 0 }, { 8, 24 }, { 28, 52 },
				{ 28, 63 }, { 0, 75 }, { -28, 63 }, { -28, 52 }, { -8, 24 },
				{ -6, 0 } };
		int airShipPointsiPad[][] = { { 36, 4 }, { 38, 24 }, { 44, 58 },
				{ 30, 74 }, { -34, 74 }, { -44, 58 }, { -48, 50 }, { -16, 10 },
				{ 36, 4 } };

		switch (_warriorType) {
		case WARRIOR_TYPE_ENEMY_KNIGHT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];

			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					// Example: the knight point {6, 0} becomes (-6, 0) here for the enemy, while a
					// friendly knight in the case below keeps (6, 0).
					_points[i] = CGPointMake(-knightPointsiPad[i][0],
							knightPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-knightPoints[i][0],
							knightPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_ARCHER:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-archerPointsiPad[i][0],
							archerPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-archerPoints[i][0],
							archerPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_RIDER:
			_pointsSize = 7;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-riderPointsiPad[i][0],
							riderPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-riderPoints[i][0],
							riderPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_CATAPULT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-catapultPointsiPad[i][0],
							catapultPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-catapultPoints[i][0],
							catapultPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-heavyKnightPointsiPad[i][0],
							heavyKnightPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-heavyKnightPoints[i][0],
							heavyKnightPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_KAMIKADZE:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-kamikadzePointsiPad[i][0],
							kamikadzePointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-kamikadzePoints[i][0],
							kamikadzePoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_CASTLE:
			// Castle outlines end on their first point, so the closing edge is tested too.
			_pointsSize = 9;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-enemyCastlePointsiPad[i][0],
							enemyCastlePointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-enemyCastlePoints[i][0],
							enemyCastlePoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_FRIEND_KNIGHT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(knightPointsiPad[i][0],
							knightPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(knightPoints[i][0],
							knightPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_FRIEND_ARCHER:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(archerPointsiPad[i][0],
							archerPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(archerPoints[i][0],
							archerPoints[i][1]);
				}

			}
			break;

		case WARRIOR_TYPE_FRIEND_RIDER:
			_pointsSize = 7;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(riderPointsiPad[i][0],
							riderPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(riderPoints[i][0],
							riderPoints[i][1]);
				}

			}
			break;

		case WARRIOR_TYPE_FRIEND_CATAPULT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(catapultPointsiPad[i][0],
							catapultPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(catapultPoints[i][0],
							catapultPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_FRIEND_HEAVY_KNIGHT:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(heavyKnightPointsiPad[i][0],
							heavyKnightPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(heavyKnightPoints[i][0],
							heavyKnightPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_FRIEND_KAMIKADZE:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(kamikadzePointsiPad[i][0],
							kamikadzePointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(kamikadzePoints[i][0],
							kamikadzePoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_FRIEND_CASTLE:
			_pointsSize = 9;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(castlePointsiPad[i][0],
							castlePointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(castlePoints[i][0],
							castlePoints[i][1]);
				}
			}
			break;

		// All three balloon kinds share one outline.
		case WARRIOR_TYPE_ENEMY_BALLON1:
		case WARRIOR_TYPE_ENEMY_BALLON2:
		case WARRIOR_TYPE_ENEMY_BALLON3:
			_pointsSize = 9;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-ballonPointsiPad[i][0],
							ballonPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-ballonPoints[i][0],
							ballonPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_AIRSHEEP:
			_pointsSize = 9;
			_points = new CGPoint[_pointsSize];

			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-airShipPointsiPad[i][0],
							airShipPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-airShipPoints[i][0],
							airShipPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_BOSS1:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-bossPointsiPad[i][0],
							bossPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-bossPoints[i][0],
							bossPoints[i][1]);
				}
			}
			break;

		case WARRIOR_TYPE_ENEMY_BALLISTA:
			_pointsSize = 4;
			_points = new CGPoint[_pointsSize];
			if (iPadBuild) {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-ballistaPointsiPad[i][0],
							ballistaPointsiPad[i][1]);
				}
			} else {
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(-ballistaPoints[i][0],
							ballistaPoints[i][1]);
				}
			}
			break;

		default:
			break;
		}

	}

	private CGPoint CGPointMake(float x, float y) {
		return CGPoint.CGPointMake(x, y);
	}

	private CGSize CGSizeMake(int width, int height) {
		return CGSize.CGSizeMake(width, height);
	}

	/**
	 * Walk frame counts per kind, indexed by getType().value(). A unit's atlas holds walk frames
	 * first, then fight_animations frames, then death or flinch frames, and draw adds these counts
	 * to _textureId. Entries 7–13 are never read, because getType() maps friendly kinds onto 0–6.
	 */
	int walkAnimations[] = { 11, 11, 12, 15, 11, 20, 0, 0, 0, 0, 0, 0, 0, 0, 1,
			1, 1, 1, 20, 60 };
	/**
	 * Death frame count. With 0, moveAlongRoad only turns the corpse to the road slope, and draw
	 * keeps the walk frame.
	 */
	int deathAnimations[] = { 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0,
			11, 11, 11, 1, 10, 8 };
	/**
	 * Flinch length per kind. Every entry is 0, so checkArrow's clamp keeps _damIndex at 0 and the
	 * flinch branches in moveAlongRoad and draw are not entered.
	 */
	int damAnimations[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	/**
	 * Frames the flinch holds at its peak before climbing on.
	 */
	int damTime[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	/**
	 * Frames in one attack cycle; _damageStep wraps after reaching count − 1.
	 */
	int fight_animations[] = { 11, 16, 8, 45, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
			2, 2, 2, 2, 10 };
	/**
	 * _damageStep at which the blow lands or the projectile is made.
	 */
	int fight_index[] = { 5, 9, 3, 7, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
			1, 1 };
	/**
	 * After this _damageStep, the cycle ticks on timeout_recharge instead of timeout_fight.
	 * Example: a catapult advances every 2nd frame up to step 20, then every 8th.
	 */
	int start_recharge_index[] = { 5, 9, 3, 20, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 1, 0 };
	int timeout_fight[] = { 4, 4, 4, 2, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
			1, 30, 4 };
	int timeout_recharge[] = { 4, 4, 4, 8, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5,
			5, 1, 30, 4 };
	/**
	 * Launch offset from the unit origin, mirrored for enemies and rotated by _angle in step. The
	 * constructor adjusts several entries.
	 */
	int fight_startPointX[] = { 0, 0, 0, -6, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, -20 };
	int fight_startPointY[] = { 0, -24, 0, -76, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0,
			-4, -4, -4, 1, 0, -25 };

	/**
	 * Each instance has its own tables, so these edits never add up across warriors. Off
	 * iPadBuild, every offset is scaled by 0.75, and the compound assignment truncates to int:
	 * entry 3 goes from (45, -92) to (33, -69). Entry 19 is reassigned on every pass, so it ends
	 * at (-20, -25) unscaled.
	 */
	public Warrior() {
		_needToLoadSize = NO;
		_arrows = new NSMutableArray<Arrow>();
		_splinters = new NSMutableArray<Splinter>();
		fight_startPointX[1] = -17;
		fight_startPointY[1] = -41;
		fight_startPointX[3] = 45;
		fight_startPointY[3] = -92;
		fight_startPointX[14] = -10;
		fight_startPointY[14] = -15;
		fight_startPointX[15] = -10;
		fight_startPointY[15] = -15;
		fight_startPointX[16] = -10;
		fight_startPointY[16] = -15;
		if (iPadBuild) {
			_bossDistance = 170;

		}
		_bossWheelIndex = 0;

		if (!iPadBuild) {
			for (int i = 0; i < WARRIOR_TYPE_COUNT__; i++) {
				fight_startPointX[i] *= 0.75;
				fight_startPointY[i] *= 0.75;
				fight_startPointX[19] = -20;
				fight_startPointY[19] = -25;

			}
		}
	}

	/**
	 * A unit at zero life is not yet dead here while its corpse animates and _dead counts down
	 * from DEAD_TIME.
	 */
	public boolean isDead() {
		return _dead < 0;
	}

	public int life() {
		return _life;
	}

	public float DEGREES_TO_RADIANS(float __ANGLE__) {
		return (float) (__ANGLE__ / 180.0 * Math.PI);
	}

	/**
	 * On a hit, applies damage, sound, money and the pop-up. Returns true only when the arrow
	 * stopped in this unit. It returns false on a miss, on any rejection, and for arrow type 2,
	 * which keeps flying even when it hits.
	 */
	public boolean checkArrow(Arrow arrow) {

		// Cheap reject when the arrow is more than twice the sprite width or height away on either
		// axis. The boss always goes on to the full outline test.
		if ((Math.abs(arrow.position().x - _x) > _w * 2 || Math
				.abs(arrow.position().y - _y) > _h * 2)
				&& getType() != TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {
			return NO;
		}
		if (_life <= 0) {
			return NO;
		}
		// An airship parked at life 1 by decLife (which sets _dead to 2) ignores every arrow
		// except type 7 while _dead is below 3.
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP && _life == 1
				&& arrow.type() != 7 && _dead < 3) {
			return NO;
		}
		// Side filter: the arrow passes if it belongs to the other side, or if it is type 10 and
		// this unit is friendly. The empty branch means "keep going".
		if (arrow.type() == 10 && isFriend() || !(isFriend() == arrow
				.isFriend())) {
			
		} else {
			return NO;
			
		}
		// After the filter, this rejects only a same-side type-10 arrow hitting a friendly unit
		// whose getType is the castle, a balloon or the airship; getType reports our castle as
		// ENEMY_CASTLE.
		if (isFriend() != arrow.isFriend()
				|| !(getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3 || getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP)) {
			_score = 0;
			for (int i = 0; i < _pointsSize - 1; i++) {
				CGPoint x0, x1;
				// Edge endpoints go to world space: they are rotated by the unit's _angle and
				// mirrored in x when facing backward. Local y grows up, so it is subtracted from
				// _y.
				if (_forward) {
					x0 = CGPoint.CGPointApplyAffineTransform(
							CGPointMake(_points[i].x, _points[i].y),
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(-_angle)));
					x1 = CGPoint.CGPointApplyAffineTransform(CGPointMake(
							_points[i + 1].x, _points[i + 1].y),
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(-_angle)));
					x0 = CGPointMake(_x + x0.x, _y - x0.y);
					x1 = CGPointMake(_x + x1.x, _y - x1.y);
				} else {
					x0 = CGPoint.CGPointApplyAffineTransform(
							CGPointMake(_points[i].x, _points[i].y),
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
					x1 = CGPoint.CGPointApplyAffineTransform(CGPointMake(
							_points[i + 1].x, _points[i + 1].y),
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
					x0 = CGPointMake(_x - x0.x, _y - x0.y);
					x1 = CGPointMake(_x - x1.x, _y - x1.y);
				}
				if (DrawUtils.intersection(arrow.position(),
						arrow.tailPosition(), x0, x1)) {
					// Arrows other than type 2 stop on the crossed edge and stay in this unit.
					if (arrow.type() != 2) {
						arrow.stop(_angle, x0, x1);
					}
					// xt is the arrow head in the unit's rotated frame. dx lies 24 units from xt
					// along the unit's angle, and together they form the line that the head
					// point's distance is measured against.
					CGPoint xt = CGPoint.CGPointApplyAffineTransform(
							CGPoint.CGPointMake(arrow.position().x - _x,
									arrow.position().y - _y),
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(-_angle)));
					CGPoint dx = CGPoint.CGPointMake(xt.x - 24
							* Math.cos(DEGREES_TO_RADIANS(_angle)), xt.y - 24
							* Math.sin(DEGREES_TO_RADIANS(_angle)));
					// The stuck arrow keeps its position as the offset xt from the unit origin.
					if (arrow.type() != 2) {
						_arrows.add(arrow);
						arrow.setPosition(xt);
					} else {
						// Type-2 arrows aren't kept; the id check stops one from damaging the same
						// unit on later frames.
						if (arrow.objectId() == _lastArrowId) {
							return NO;
						}
						_lastArrowId = arrow.objectId();
					}
					xt = CGPoint.CGPointApplyAffineTransform(xt,
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
					dx = CGPoint.CGPointApplyAffineTransform(dx,
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
					CGPoint hp;
					// The head point is mirrored and rotated exactly like the outline points so
					// both share one world frame.
					if (_forward) {
						hp = _headPoint;
					} else {
						hp = CGPointMake(-_headPoint.x, _headPoint.y);
					}
					hp = CGPoint.CGPointApplyAffineTransform(hp,
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(-_angle)));
					hp = CGPointMake(_x + hp.x, _y - hp.y);
					xt = CGPointMake(_x + xt.x, _y + xt.y);
					dx = CGPointMake(_x + dx.x, _y + dx.y);
					float dist = DrawUtils.pointToLine(hp, xt, dx);
					_headShot = NO;
					// Head shots count only for the four enemy foot kinds, within 3 units of the
					// head.
					if (dist < 3
							&& (getType() == TYPES.WARRIOR_TYPE_ENEMY_ARCHER
									|| getType() == TYPES.WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT
									|| getType() == TYPES.WARRIOR_TYPE_ENEMY_KNIGHT || getType() == TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE)) {
						_headShot = YES;
					}
					// Damage falls off with distance: damage / ((|dist| + 1) / 10 + 0.9). Example,
					// base 50: at dist 0 it gives 50 / 1.0 = 50, at dist 9 it gives 50 / 1.9 ≈
					// 26.3. Castles divide dist by 5 first, so the same 9 units gives 50 / 1.18 ≈
					// 42.4.
					float damage = (arrow._damage / (((Math.abs(dist) + 1) / 10.0f) + 0.9f));
					if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
						damage = (arrow._damage / (((Math.abs(dist) / 5.0f + 1) / 10.0f) + 0.9f));
					}
					// Friendly arrow bonus: level 3 gives ×1.3, and level 4 or more gives ×1.8,
					// since both additions apply.
					float koeff = 1;
					if (arrow.isFriend() && arrow._level > 2) {
						koeff += 0.3f;
					}
					if (arrow.isFriend() && arrow._level > 3) {
						koeff += 0.5f;
					}
					damage *= koeff;

					// Types 10 and 16 scale with this unit's level, using the same curve as
					// setType's kl. At level 10, v1 = ln 11.5 + 0 − 0.3 ≈ 2.142, so type 10 does
					// ×1.071 and type 16 does ×1.5. From level 44, the gentler 0.1 slope plus 0.7
					// takes over.
					if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE)&&(arrow.type() == 10)) {
						float v1 = (float) Math.log(_currentLevel + 1.5f)
								+ ((_currentLevel * 0.5f) - 5.0f) / 25.0f - 0.3f;
						if (_currentLevel >= 44) {

							v1 = (float) Math.log(_currentLevel + 1.5f)
									+ ((_currentLevel * 0.1f) - 5.0f) / 25.0f - 0.3f + 0.7f;
						}
						damage *= v1 * 0.5;
					}else
					
					if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE)&&(arrow.type() == 16)) {
						float v1 = (float) Math.log(_currentLevel + 1.5f)
								+ ((_currentLevel * 0.5f) - 5.0f) / 25.0f - 0.3f;
						if (_currentLevel >= 44) {

							v1 = (float) Math.log(_currentLevel + 1.5f)
									+ ((_currentLevel * 0.1f) - 5.0f) / 25.0f - 0.3f + 0.7f;
						}
						damage *= v1 * 0.7;
					}
					// A kamikadze hit by arrow type 3, 5 or 7 detonates: it queues a type-7 blast
					// at its position and sets life to -1, so the decLife call below returns at
					// once.
					if (getType() == TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE
							&& (arrow.type() == 3 || arrow
									.type() == 5 || arrow
									.type() == 7)
							&& _archerArrow == null) {
						_archerArrow = new Arrow();
						_archerArrow.setDifficulty(_difficulty);
						_archerArrow.setFriend(isFriend());
						_archerArrow.setType(7);
						_archerArrow.setParams(_x, _y, 1, -90);
						_life = -1;
					}
					// Siege kinds, the boss and the castle pick one of two sounds; every other
					// kind picks from another pair.
					if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE
							|| getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT
							|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1 || getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA)) {
						SoundDepot.instance().playSound(
								(Rand.rand() % 2) + 12,
								position());
					} else {
						SoundDepot.instance().playSound(
								(Rand.rand() % 2) + 10,
								position());
					}
					decLife(damage);
					// Flinch length shrinks with distance from the head: full under 7, half under
					// 11, a third beyond that.
					if (dist < 7) {
						_currentDamAnimations = damAnimations[getType().value()];
					} else if (dist < 11) {
						_currentDamAnimations = damAnimations[getType()
								.value()] / 2;
					} else {
						_currentDamAnimations = damAnimations[getType()
								.value()] / 3;
					}
					_damIndex++;
					if (_damIndex > _currentDamAnimations / 2) {
						_damIndex = _currentDamAnimations / 2;
					}

					// Base reward depends on difficulty and falls with distance, base / (|dist| +
					// 1.5). Example, NORMAL at dist 0.5: 40 / 2 = 20.
					switch (Consts.DIFFICULTY.get(_difficulty)) {
					case DIFF_NORMAL:
						_money = (float) (40.0f / (Math.abs(dist) + 1.5f));
						break;
					case DIFF_EASY:
						_money = (float) (65.0f / (Math.abs(dist) + 1.5f));
						break;
					case DIFF_HARD:
						_money = (float) (33.0f / (Math.abs(dist) + 1.5f));
						break;
					case DIFF_CHEAT:
						_money = (float) (30.0f / (Math.abs(dist) + 1.5f));
						break;
					default:
						break;
					}
					// The reward grows with field level, ×(2 + ln(level / 15 + 1) / 4). At level
					// 15 that is ×2.173, so 20 becomes ≈43.5.
					_money = (float) (_money + _money
							* (Math.log(GameField.level() / 15.0f + 1) / 4 + 1));
					// Each assisted aiming mode that matches cuts the reward, by a third, a fifth
					// or a tenth.
					if (GameField.instance.shootingType() == Castle.SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO_SIGHT
							.value()) {
						_money = (float) (_money - _money / 3);
					}
					if (GameField.instance.shootingType() == Castle.SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO
							.value()) {
						_money = (float) (_money - _money / 5);
					}
					if (GameField.instance.shootingType() == Castle.SHOUTING_TYPE_TAG.SHOUTING_TYPE_BOW_SIGHT
							.value()) {
						_money = (float) (_money - _money / 10);
					}
					if (_money < 1)
						_money = 1;

					// Hits on friendly units pay nothing. Hits on our own castle (getType reports
					// it as ENEMY_CASTLE) cost twice the reward. Hits on the enemy castle pay a
					// fifth, at least 1.
					if (_isFriend) {
						if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
							_money = (float) -(_money * 2);
						} else {
							_money = 0;
						}
					} else {
						if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
							_money = (float) (_money / 5);
							if (_money < 1)
								_money = 1;
						}
					}

					// The pop-up shows the truncated reward for SCORE_STEPS frames.
					_lastMoney = (int) _money;
					_lastMoneyStep = SCORE_STEPS;

					// Type 2 counts the hit but reports false.
					if (arrow.type() == 2) {
						return NO;
					}
					return YES;
				}

			}
			return NO;

		} else {
			return NO;
		}
	}

	public boolean isFriend() {
		return _isFriend;
	}

	/**
	 * Passing null switches step from fight mode back to marching.
	 */
	public void setNearestEnemy(Warrior enemy) {
		_nearestWarrior = enemy;
	}

	public Warrior nearestEnemy() {
		return _nearestWarrior;
	}

	/**
	 * Takes damage plus a small random extra, clamps life to [0, _maxLife], plays a death sound
	 * when life reaches 0, and records _lastScore. Damage above 90000 is an instant kill: it
	 * queues a type-7 blast at the unit and sets life to -1, with no sound or score. The
	 * kamikadze's own 10000 stays below that and goes through the normal path.
	 */
	public void decLife(float damage) {
		if (damage > 90000 && _archerArrow == null) {
			_archerArrow = new Arrow();
			_archerArrow.setDifficulty(_difficulty);
			_archerArrow.setFriend(isFriend());
			_archerArrow.setType(7);
			_archerArrow.setParams(_x, _y, 1, -90);
			_life = -1;
			return;
		}

		// A dying unit takes nothing. Negative damage (healing) is only accepted by friendly
		// units.
		if (_life <= 0 || damage < 0 && !isFriend()) {
			return;
		}
		if (damage > 90000 && _archerArrow == null) {
			_archerArrow = new Arrow();
			_archerArrow.setDifficulty(_difficulty);
			_archerArrow.setFriend(isFriend());
			_archerArrow.setType(7);
			_archerArrow.setParams(_x, _y, 1, -90);
			_life = -1;
		} else {
			// _life is an int, so the compound subtraction truncates. Example: life 100, damage
			// 26.3 plus a random 2 gives 100 − 28.3 = 71.7, stored as 71.
			damage += Rand.rand() % 5;
			_life -= damage;

			// Healing never lifts life above _maxLife.
			if (_life > _maxLife) {
				_life = (int) _maxLife;
			}
			if (_life <= 0) {
				_life = 0;
				// The airship's first kill doesn't end it. It drops a type-7 blast of the opposite
				// side, then parks at life 1 with _dead set to 2, which checkArrow and step test
				// for.
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP
						&& !isAirshipDamaged) {
					isAirshipDamaged = YES;
					_archerArrow = new Arrow();
					_archerArrow.setDifficulty(_difficulty);
					_archerArrow.setFriend(!isFriend());
					_archerArrow.setType(7);
					_archerArrow.setParams(_x, _y - 1, 1, -90);
					_life = 1;
					_dead = 2;
					return;
				}

				// Death sound by kind. Balloons and the airship play none.
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_RIDER) {
					SoundDepot.instance().playSound(
							16, position());
				} else if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT || getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1||getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA)) {
					if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
						SoundDepot.instance().playSound(
								18, position());
						
					} else if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
							|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
							|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3 || getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP)) {
						SoundDepot.instance().playSound(
								(Rand.rand() % 3) + 3,
								position());
					}
				} else {

					SoundDepot.instance().playSound(
							17, position());
				}
			}
			// The cast binds before ×10, so 28.3 damage gives 280. Friendly losses count negative.
			if (_isFriend) {
				_lastScore = (int) -damage * 10;
			} else {
				_lastScore = (int) damage * 10;
			}
			_lastScoreStep = SCORE_STEPS;

		}
	}

	public float battleDistance() {
		return _battleDistance;
	}

	/**
	 * Hands over the pending projectile once and clears it so a new one can be made. Under
	 * DIFF_CHEAT, its damage is tripled at handover.
	 */
	public Arrow arrow() {
		Arrow res = null;
		if (_archerArrow != null) {
			res = _archerArrow;
			_archerArrow = null;
			if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value()) {
				res.setDamage(res.damage() * 3);
			}
		}
		return res;
	}

	public boolean isForward() {
		return _forward;
	}

	/**
	 * Zero while fighting and half while carrying a flag. Shooters use it to lead their aim at
	 * this unit.
	 */
	public float speed() {
		return _fight ? 0 : !_ourFlagTaken && !_enemyFlagTaken ? _speed
				: _speed / 2;
	}

	public void setSplinter(Splinter splinter) {
		_splinters.add(splinter);
	}

	/**
	 * Aim point for shooters, 10 units off the origin on y.
	 */
	public CGPoint sight() {
		return CGPoint.CGPointMake(posX(), posY() - 10);
	}

	public int money() {
		int res = (int) _money;
		_money = 0;
		return res;
	}

	public boolean canShoot() {
		return _canShoot;
	}

	public boolean canFly() {
		return _canFly;
	}

	public boolean headShot() {
		boolean res = NO;
		if (_headShot) {
			res = YES;
			_headShot = NO;
		}
		return res;
	}

	/**
	 * A melee blow restarts the target's attack cycle, except for catapults and ballistas, which
	 * keep theirs.
	 */
	public void resetDamageStepAfterDecLife() {
		if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT || getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA)) {
			_damageStep = 0;
		}
	}

	/**
	 * Draws a 10-wide, 2-high bar centred on _x: a filled part of width life × 10 / _maxLife and
	 * the remainder after it. Example: 60 of 100 gives a filled width of 6 and a remainder of 4
	 * starting at _x + 1. Castles and units at zero life get no bar.
	 */
	public void drawLife(GL10 gl) {
		if (_life <= 0 || getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
			return;
		}
		if (isFriend()) {

			DrawUtils.getInstance().drawRect(
					gl,
					new CGRect(-5 + _x + _life * 10 / _maxLife + 0,
							_y + 3, 10 - _life * 10 / _maxLife, 2), 48);
			DrawUtils.getInstance().drawRect(gl,
					new CGRect(-5 + _x, _y + 3, _life * 10 / _maxLife, 2), 65487);
		} else {
			if (iPadBuild
					&& getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {
				DrawUtils.getInstance().drawRect(
						gl,
						new CGRect(-5 + _x + _life * 10 / _maxLife + 0, _y + 3 - 13, 10
								- _life * 10 / _maxLife, 2), 53);
				DrawUtils.getInstance().drawRect(
						gl,
						new CGRect(-5 + _x, _y + 3 - 13, _life * 10 / _maxLife,
								2), -16777009);
			} else {
				DrawUtils.getInstance().drawRect(
						gl,
						new CGRect(-5 + _x + _life * 10 / _maxLife + 0, _y + 5, 10
								- _life * 10 / _maxLife, 2), 53);
				DrawUtils.getInstance().drawRect(
						gl,
						new CGRect(-5 + _x, _y + 5, _life * 10 / _maxLife,
								2), -16777009);
			}
		}
	}

	/**
	 * Per-frame update. First it sets the animation pace, ages stuck arrows and splinters, and
	 * ticks the pop-ups; castles stop there. Dead units then animate and drop their flags. The
	 * boss, kamikadze, balloons and airship run their own motion. Last, a unit with no target and
	 * not at the paling marches or handles flags, and any other unit runs its attack cycle.
	 */
	@Override
	public void step(int currentStep) {
		// Frames per walk frame: 3 on iPadBuild and 5 otherwise, or 2 under DIFF_CHEAT past level
		// 2.
		if (iPadBuild) {
			_animationSpeed = 3;
			if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value()
					&& _currentLevel > 2) {
				_animationSpeed = 2;
			}
		} else {
			_animationSpeed = ANIMATION_SPEED;
			if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value()
					&& _currentLevel > 2) {
				_animationSpeed = 2;
			}
		}
		for (Arrow arrowObject : _arrows.reverse()) {
			if (!arrowObject.isAlive()) {
				_arrows.remove(arrowObject);
			} else {
				arrowObject.step(currentStep);
			}
		}

		for (Splinter splinterObject : _splinters.reverse()) {

			// Splinters damage on every 4th frame, except an airship parked at life 1.
			if (currentStep % 4 == 0
					&& !(getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP && _life == 1)) {
				decLife(splinterObject.damage());
			}
			splinterObject.step(currentStep);
			if (!splinterObject.isAlive()) {
				_splinters.remove(splinterObject);
			}
		}
		if (_lastScoreStep > 0) {
			_lastScoreStep--;
		}
		if (_lastMoneyStep > 0) {
			_lastMoneyStep--;
		}
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
			return;
		}
		// Flags are taken from this unit's point of view: enemyFlag belongs to the opposing side
		// and ourFlag to its own.
		Flag enemyFlag = !_isFriend ? GameField.instance.ourFlag()
				: GameField.instance.enemyFlag();
		Flag ourFlag = !_isFriend ? GameField.instance.enemyFlag()
				: GameField.instance.ourFlag();
		if (_reset > 0) {
			_reset--;
		}
		if (_life <= 0) {// dead
			// moveAlongRoad plays the death frames and counts _dead down. Any carried flag is
			// dropped where the body lies and marked free.
			moveAlongRoad(-1, currentStep);
			if (_enemyFlagTaken) {
				enemyFlag.setTakenByEnemy(NO);
				enemyFlag.setTakenByFriend(NO);
				enemyFlag.setPosition(CGPointMake((int) _x, (int) _y));
				_enemyFlagTaken = false;
			}
			if (_ourFlagTaken) {
				ourFlag.setTakenByEnemy(NO);
				ourFlag.setTakenByFriend(NO);
				ourFlag.setPosition(CGPointMake((int) _x, (int) _y));
				_ourFlagTaken = false;
			}
			return;
		} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {// boss
			_forward = YES;
			// Once _x + _bossDistance passes our castle's x, the boss stops and loops its walk
			// frames in place. At frame 6 it releases one invisible type-6 shot with damage 30,
			// and frame 4 re-arms it. The approach branch does not return, so the boss also runs
			// the targeting code below.
			if (_x + _bossDistance > GameField.ourCastle().posX()) {
				if (currentStep % _animationSpeed == 0) {
					_animationIndex = (_animationIndex + 1)
							% walkAnimations[getType().value()];
					if (_animationIndex == 4) {
						_isBossFired = NO;
					}
				}
				if (_archerArrow == null && _animationIndex == 6
						&& _isBossFired == NO) {
					_archerArrow = new Arrow();
					_archerArrow.setDifficulty(_difficulty);
					_archerArrow.setFriend(isFriend());
					_isBossFired = YES;
					_archerArrow.setType(6);
					_archerArrow.setDamage(30);
					// Muzzle offset for each build, rotated by the boss's _angle.
					CGPoint x = CGPointMake(30, -111);
					if (!iPadBuild) {
						x = CGPointMake(30, -57);

					}
					float x0 = 0;
					float x1 = 0;
					CGPoint temp = CGPoint.CGPointApplyAffineTransform(x,
							CGAffineTransform
									.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
					x0 = _x + temp.x;
					x1 = _y + temp.y;
					_archerArrow.setParams(x0, x1, 100, 0);
					
					_archerArrow.setVisible(NO);
				}
				return;
			} else {
				moveAlongRoad(1, currentStep);
			}
		}
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE) {// kamikadze
			_forward = YES;
			float dst = 400;
			if (iPadBuild) {
				dst = 810;
			}
			// Detonates past x 400 (810 on iPadBuild) or within 25 of the paling. It queues one
			// type-7 blast and kills itself through decLife. A kamikadze never enters fight mode,
			// since this branch always returns.
			if (_x > dst
					|| Math.abs(_x
							- GameField.ourCastle().palingDistance(_isFriend,
									_forward, position())) < 25.0f) {
				if (_archerArrow == null) {
					_archerArrow = new Arrow();
					_archerArrow.setDifficulty(_difficulty);
					_archerArrow.setFriend(isFriend());
					_archerArrow.setType(7);
					_archerArrow.setParams(_x, _y, 1, -90);
					decLife(10000);
					_kamikazeShow = NO;
				}
			} else {
				moveAlongRoad(-1, currentStep);
			}
			return;
		} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
				|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
				|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3) {// balloon
			_forward = YES;
			if (iPadBuild) {
				// Balloons bounce between two x limits by flipping _speed. The left bound only
				// flips a leftward speed. y follows a cosine of x whose sign depends on direction,
				// so the return path mirrors the outward one. Example, the smaller build at x 200:
				// cos(10) ≈ −0.839 gives y ≈ 40.6 going right and ≈ 99.4 going left.
				if (_x > 768.0f) {
					_speed = -_speed;
				}
				if (_x < 111.0f && _speed < 0) {
					_speed = -_speed;
				}
				_x += _speed;
				if (_speed > 0) {
					setPosition(CGPointMake(_x, (float) Math
							.cos(_x / 70.0f) * 90.0f + 200.0f));
				} else {
					setPosition(CGPointMake(_x, (float) (-1.0 * Math
							.cos(_x / 70.0f) * 90.0 + 200.0)));
				}
			} else {
				if (_x > 345.0f) {
					_speed = -_speed;
				}
				if (_x < 157.0f && _speed < 0) {
					_speed = -_speed;
				}
				_x += _speed;
				if (_speed > 0) {
					setPosition(CGPointMake(_x, (float) (Math
							.cos(_x / 20.0f) * 35.0 + 70.0)));
				} else {
					setPosition(CGPointMake(_x, (float) (-1.0 * Math
							.cos(_x / 20.0f) * 35.0 + 70.0)));
				}
			}
		}
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {// airship
			_forward = YES;
			// The airship drifts by _speed, and its y follows a cosine of x only while _speed is
			// positive.
			_x += _speed;
			if (_speed > 0) {
				if (iPadBuild) {
					setPosition(CGPointMake(_x, (float) (Math
							.cos(_x / 70.0f) * 70 + 180)));
				} else {
					setPosition(CGPointMake(_x, (float) (Math
							.cos(_x / 20.0f) * 20.0 + 85.0)));
				}

			}
		}

		// March mode: no target and farther than 25 from the paling position reported by
		// GameField.
		if (_nearestWarrior == null
				&& !(Math.abs(_x
						- GameField.ourCastle().palingDistance(_isFriend,
								_forward, position())) < 25.0f)) {
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1
					|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
					|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
					|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3 || getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {// flying units and boss
				_forward = YES;
			} else {
				_fight = NO;
				// The carrier walks back with the flag held 20 units (15 off iPadBuild) above its
				// origin.
				if (_enemyFlagTaken) {
					if (iPadBuild) {
						enemyFlag.setPosition(CGPointMake(_x, _y - 20));
					} else {
						enemyFlag.setPosition(CGPointMake(_x, _y - 15));
					}
					_forward = NO;
					moveAlongRoad(-1, currentStep);
				} else if (_ourFlagTaken) {
					// Our own flag is released where it is once it is back on its base or the
					// carrier has died.
					if (_life <= 0 || ourFlag.isOnTheBase()) {
						ourFlag.setTakenByEnemy(NO);
						ourFlag.setTakenByFriend(NO);
						_ourFlagTaken = NO;
						ourFlag.setPosition(CGPointMake(_x, _y));
					} else {
						if (iPadBuild) {
							ourFlag.setPosition(CGPointMake(_x, _y - 20));
						} else {
							ourFlag.setPosition(CGPointMake(_x, _y - 15));
						}
					}
					_forward = NO;
					moveAlongRoad(-1, currentStep);
				} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_ARCHER
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
					// Ranged kinds walk on only while the opposing castle still has life;
					// otherwise they stand still.
					if ((isFriend() && GameField.enemyCastle().life() > 0)
							|| (!isFriend() && GameField.ourCastle().life() > 0)) {
						_forward = YES;
						moveAlongRoad(-1, currentStep);
					}
				} else {
					// Melee priorities, in order: pick up our own flag if it lies within one step,
					// is not at base and is free; else walk to it while it is away from base and
					// not already carried by a friend; else escort an enemy flag carrier; else go
					// for the enemy flag.
					if (Math.abs(_x - ourFlag.posX()) < _speed
							&& !ourFlag.isTaken() && !ourFlag.isOnTheBase()
							&& getType() != TYPES.WARRIOR_TYPE_ENEMY_ARCHER) {
						ourFlag.setTakenByEnemy(NO);
						ourFlag.setTakenByFriend(YES);
						_ourFlagTaken = YES;
						_forward = NO;
						moveAlongRoad(-1, currentStep);
					} else if (!ourFlag.isOnTheBase()
							&& !ourFlag.isTakenByFriend()
							&& getType() != TYPES.WARRIOR_TYPE_ENEMY_ARCHER) {
						if ((ourFlag.posX() < _x && _isFriend)
								|| (ourFlag.posX() > _x && !_isFriend)) {
							_forward = YES;
						} else {
							_forward = NO;
						}
						moveAlongRoad(-1, currentStep);
					} else {
						if (enemyFlag.isTakenByEnemy()
								&& getType() != TYPES.WARRIOR_TYPE_ENEMY_ARCHER) {
							// The signed gap is measured in this side's direction. Example,
							// friendly unit with _dist 5: a gap over 25 faces back, a gap under 23
							// faces forward, and 23 to 25 holds still this frame. The move target
							// is clipped at the flag x minus 25.
							if ((_isFriend ? 1 : -1)
									* (enemyFlag.posX() - _x) > 20 + _dist) {
								_forward = NO;
							} else {
								if ((_isFriend ? 1 : -1)
										* (enemyFlag.posX() - _x) < 20 + _dist - 2) {
									_forward = YES;
								} else {

									return;
								}
							}
							moveAlongRoad(enemyFlag.posX()
									+ (_isFriend ? -1 : 1) * (20 + _dist),
									currentStep);
						} else {
							// The flag is picked up once it lies within one step.
							if (Math.abs(_x - enemyFlag.posX()) < _speed
									&& !enemyFlag.isTaken()
									&& getType() != TYPES.WARRIOR_TYPE_ENEMY_ARCHER) {
								enemyFlag.setTakenByEnemy(YES);
								_enemyFlagTaken = YES;
								_forward = NO;
								moveAlongRoad(-1, currentStep);
							} else {
								// Friendly units face forward toward smaller x, enemies toward
								// larger x.
								if ((enemyFlag.posX() < _x && _isFriend)
										|| (enemyFlag.posX() > _x && !_isFriend)) {
									_forward = YES;
								} else {
									_forward = NO;
								}
								moveAlongRoad(-1, currentStep);
							}
						}
					}
				}
			}
		} else {
			_fight = YES;
			// Fight mode; _fight makes speed() return 0. Friendly units other than archers attack
			// only with a target, so only enemy melee units reach the paling branch below.
			if (!_isFriend || _warriorType == TYPES.WARRIOR_TYPE_FRIEND_ARCHER || _nearestWarrior != null) {
				// The attack cycle advances only on matching frames: every timeout_fight frames up
				// to start_recharge_index, then every timeout_recharge frames (twice as often
				// under DIFF_CHEAT). Example knight: every 4th frame throughout.
				if ((currentStep % timeout_fight[getType().value()] == 0 && _damageStep <= start_recharge_index[getType()
						.value()])
						|| ((currentStep
								% timeout_recharge[getType().value()] == 0 || Consts.DIFFICULTY.DIFF_CHEAT
								.value() == _difficulty
								&& currentStep % (timeout_recharge[getType()
										.value()] / 2) == 0) && _damageStep > start_recharge_index[getType()
								.value()])) {
					int maxDamageStep = fight_animations[getType().value()];
					// The cycle wraps at its last frame and also stays at 0 while _reset is
					// reloading. Reaching the last frame with a target starts a reload of
					// _resetTime frames, for example 100 for an archer, or 20 under DIFF_CHEAT.
					if (_damageStep >= maxDamageStep - 1 || _reset > 0) {
						_damageStep = 0;
					} else {
						_damageStep++;
						if (_damageStep >= maxDamageStep - 1
								&& _nearestWarrior != null) {
							_reset = _resetTime;
						}
					}
					if (_damageStep == fight_index[getType().value()]) {
						switch (_warriorType) {
						case WARRIOR_TYPE_ENEMY_ARCHER:
						case WARRIOR_TYPE_ENEMY_CATAPULT:
						case WARRIOR_TYPE_FRIEND_ARCHER:
						case WARRIOR_TYPE_FRIEND_CATAPULT:
						case WARRIOR_TYPE_ENEMY_BALLON1:
						case WARRIOR_TYPE_ENEMY_BALLON2:
						case WARRIOR_TYPE_ENEMY_BALLON3:
						case WARRIOR_TYPE_ENEMY_AIRSHEEP:
						case WARRIOR_TYPE_ENEMY_BOSS1:
						case WARRIOR_TYPE_ENEMY_BALLISTA:
							// A target is needed, and no shot may still be pending.
							if (_nearestWarrior != null && _archerArrow == null) {
								_archerArrow = new Arrow();
								_archerArrow.setDifficulty(_difficulty);
								_archerArrow.setFriend(isFriend());

								float x = 0;
								float x0 = 0;
								float x1 = 0;
								// The launch offset is mirrored for enemies and rotated by _angle.
								// The boss switches between two muzzles every 100 frames.
								int tx = isFriend() ? fight_startPointX[getType()
										.value()] : -fight_startPointX[getType()
										.value()];
								int y = fight_startPointY[getType().value()];

								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {
									if (iPadBuild) {
										tx = 37;
										if (currentStep / 100 % 2 == 0) {
											y = -89;
										} else {
											y = -58;
										}
									} else {
										tx = 16;
										if (currentStep / 100 % 2 == 0) {
											y = -42;
										} else {
											y = -25;
										}
									}

									_forward = YES;
								}
								CGPoint temp = CGPoint
										.CGPointApplyAffineTransform(
												CGPointMake(tx, y),
												CGAffineTransform
														.CGAffineTransformMakeRotation(DEGREES_TO_RADIANS(_angle)));
								x0 = _x + temp.x;
								x1 = _y + temp.y;
								// Aim x is jittered by 7 − Rand.rand() % 14 around the target's
								// sight point.
								x = (float) (_nearestWarrior.sight().x + 7.0 - Rand
										.rand()
										% 14);
								float y1 = _nearestWarrior.sight().y;
								// An enemy archer close to the enemy castle aims 50 units higher.
								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_ARCHER
										&& _nearestWarrior.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE
										&& x - x0 < 50) {
									y1 = y1 - 50;
								}
								float a1;
								float a0;
								if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT))// archer
								{
									// The direct angle is folded into [-90, 90] and then raised by
									// 45° per 150 units of horizontal distance, capped at 45°.
									// Example: a0 of 0 at 100 units gives 30°.
									a0 = DrawUtils.calcAngle(x0 - x, x1- y1);
									if (a0 > 270.0f) {
										a0 -= 180.0f;
									}
									if (a0 < -90.0f) {
										a0 += 180.0f;
									}
									if (a0 > 90.0f) {
										a0 = 180.0f - a0;
									}
									
									a1 = (float) (a0 + (Math.abs(x0 - x) * 45.0 / 150.0));
									if (a1 > 45.0f) {
										a1 = 45.0f;
									}
									_archerArrow.setType(10);
									SoundDepot.instance().playSound(
											2,
											position());
								} else // catapult 
								{
									// The catapult throws at a fixed 60° with up to 75 units of
									// random spread.
									a1 = 60.0f;
									x += (float) (Rand.rand() % 150 - 75);
									_archerArrow
											.setType(6);
									SoundDepot.instance().playSound(
											14,
											position());
								}
								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
									a1 = 20;
								}
								// Launch speed from projectile motion: v = sqrt(|g·d² /
								// (2·cos²α·(h + d·tanα))|), with g = 9.8, d = x − x0 and h = x1 −
								// y1. Example, d = 100, h = 0, α = 150°: t ≈ −86.6, v ≈ 33.6.
								float alpha = DEGREES_TO_RADIANS(x0 - x < 0 ? 180.0f
										- a1 : a1);
								float t = (float) (2 * (x1 - y1 + (x - x0)
										* Math.tan(alpha))
										* Math.cos(alpha) * Math.cos(alpha));
								float v1 = (float) Math.sqrt(Math.abs(9.8
										* (x - x0) * (x - x0)
										/ t));
								// Leads a moving target by its speed() × |d| / (v·cosα) / 2,
								// subtracted when the target faces forward and added otherwise.
								if (_nearestWarrior.isForward()) {

									v1 -= _nearestWarrior.speed()
											* Math.abs(x - x0)
											/ (v1 * Math.cos(alpha)) / 2;
								} else {

									v1 += _nearestWarrior.speed()
											* Math.abs(x - x0)
											/ (v1 * Math.cos(alpha)) / 2;
								}
								// Projectile type overrides by kind. Friendly archers at upgrade 4
								// shoot type 3, the others type 1.
								if (_warriorType == TYPES.WARRIOR_TYPE_FRIEND_ARCHER) {
									if (_archerLevel == 4) {
										_archerArrow
												.setType(3);
									} else {
										_archerArrow
												.setType(1);
									}
								}
								if (_warriorType == TYPES.WARRIOR_TYPE_ENEMY_BALLON2) {

									_archerArrow
											.setType(3);
								}
								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {

									_forward = YES;
									_archerArrow.setType(7);
								}
								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {

									_forward = YES;
									if (currentStep / 100 % 2 == 0) {
										_archerArrow
												.setType(3);
										_archerArrow.setDamage(30);
									} else {
										_archerArrow
												.setType(10);
									}
								}
								if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {

									_forward = YES;

									_archerArrow.setType(3);
									_archerArrow.setDamage(30);
								}

								// The launch angle is 180 − a1 when the target lies at smaller x.
								_archerArrow.setParams(x0, x1, v1, x0 - x > 0 ? 180.0f
										- a1
										: a1);
							}
							break;

						case WARRIOR_TYPE_ENEMY_KNIGHT:
						case WARRIOR_TYPE_ENEMY_RIDER:
						case WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT:
						case WARRIOR_TYPE_FRIEND_KNIGHT:
						case WARRIOR_TYPE_FRIEND_RIDER:
						case WARRIOR_TYPE_FRIEND_HEAVY_KNIGHT:
							// Melee blow: damages the target and interrupts its cycle, or without
							// a target damages the paling.
							SoundDepot.instance().playSound(SoundDepot.SOUND_SWORD1,
									position());
							if (_nearestWarrior != null) {
								_nearestWarrior.decLife(_damage);
								_nearestWarrior.resetDamageStepAfterDecLife();
							}
							else {
								GameField.ourCastle().decPalingLife(_damage, _isFriend,
										_forward, position());
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves toward vertex road_index of GameField.road(t) by _speed, halved while carrying a flag,
	 * and turns _angle toward the segment heading by at most 0.1° per call. x is a stop limit: a
	 * move that would pass x is cut there, with y interpolated; callers pass -1. While dead it
	 * only animates and counts _dead. While flinching it does not move.
	 */
	public void moveAlongRoad(float x, int currentStep) {
		float distance = 0;
		float a = _angle;
		float r;
		float slowdown = 1.0f;
		if (_ourFlagTaken || _enemyFlagTaken) {
			slowdown = 2.0f;
		}
		// t is true when _isFriend equals _forward, and it picks the road whose vertices count
		// from the other end.
		boolean t = !(_isFriend ^ _forward);
		CGPoint[] rd = GameField.road(t) ;
		int road_index;
		if (t) {
			// Example: _x / ROAD_STEP = 5.4 gives index 23 on road t and 8 on the other. The
			// vertices at road_index − 1 and + 1 are also read, so _x must keep the index within
			// the road's range.
			road_index = (int) (29 - ((_x / GameField.ROAD_STEP) + 1) + 1);
		} else {
			road_index = (int) ((_x / GameField.ROAD_STEP) + 3);
		}
		if (_life <= 0) {
			// Death frames advance every 2nd frame (every 3rd for the boss) and stick on the last
			// one.
			if (deathAnimations[getType().value()] > 0) {
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {
					if (currentStep % 3 == 0) {
						_deathIndex++;
					}
				} else if (currentStep % 2 == 0) {
					_deathIndex++;
				}
				if (_deathIndex >= deathAnimations[getType().value()]) {
					_deathIndex = deathAnimations[getType().value()] - 1;
				}
			} else {
				a = DrawUtils.calcAngle(
						rd[road_index].x - rd[road_index - 1].x,
						rd[road_index].y - rd[road_index - 1].y);
			}
			// Balloons count down twice per call and drift while falling, so they reach isDead in
			// about half the frames.
			_dead--;
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
					|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
					|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3) {
				_dead--;
				_y += 0.75;
				_x += 0.3;
			}
		} else {
			// _damIndex climbs every 2nd frame, holds at the peak _currentDamAnimations / 2 while
			// _damTime is between 1 and damTime − 1, and resets to 0 past the full length. a still
			// equals _angle here, so the turn below is zero.
			if (_damIndex > 0) {
				if (currentStep % 2 == 0) {
					if (_damIndex == _currentDamAnimations / 2) {
						_damTime++;
					}

					if (_damTime <= 0 || _damTime >= damTime[getType().value()]) {
						_damIndex++;
					}
				}
				if (_damIndex > _currentDamAnimations) {
					_damIndex = 0;
					_damTime = 0;
				}
				float k = a - _angle;
				while (k > 180) {
					k -= 360;
				}
				while (k < -180) {
					k += 360;
				}
				// turn by at most 0.1 degree per step
				if (Math.abs(k) > 0.1) {
					k = k / Math.abs(k) / 10;
				}
				_angle += k;
				return;
			} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
				// Walk-frame pace: ballista every 2nd frame; catapult every 6th (4th under
				// DIFF_CHEAT); kamikadze every 2nd, or every frame under DIFF_CHEAT; the boss and
				// the rest every _animationSpeed frames. The boss's wheel counter moves at the
				// same rate.
				if (currentStep % 2 == 0) {
					_animationIndex = (_animationIndex + 1)
							% walkAnimations[getType().value()];
				}
			} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT) {
				int speed = 6;
				if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value()) {
					speed = 4;
				}
				if (currentStep % speed == 0) {
					_animationIndex = (_animationIndex + 1)
							% walkAnimations[getType().value()];
				}
			} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE) {
				if (currentStep % 2 == 0 || _difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value()) {
					_animationIndex = (_animationIndex + 1)
							% walkAnimations[getType().value()];
				}
			} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1) {
				if (currentStep % _animationSpeed == 0) {
					_animationIndex = (_animationIndex + 1)
							% walkAnimations[getType().value()];
				}
				if (currentStep % _animationSpeed == 0) {
					_bossWheelIndex++;
				}
			} else if ((currentStep % _animationSpeed) == 0) {
				_animationIndex = (_animationIndex + 1)
						% walkAnimations[getType().value()];
			}
			
			float xx1 = rd[road_index].x - rd[road_index - 1].x;
			float xx2 = rd[road_index].y - rd[road_index - 1].y;

			// Heading of the segment ending at road_index, plus 180 on road t.
			a = DrawUtils.calcAngle(xx1, xx2) + (t ? 180 : 0);
			distance = (float) Math
					.sqrt((rd[road_index].y - _y) * (rd[road_index].y - _y)
							+ (rd[road_index].x - _x) * (rd[road_index].x - _x));

			// Normal step toward the vertex. Example: from (0, 0) toward (3, 4), distance 5, step
			// 0.5 gives dx 0.3 and dy 0.4.
			if (distance >= _speed / slowdown) {
				float dx = (_speed / slowdown) * (rd[road_index].x - _x) / distance;
				float dy = (_speed / slowdown) * (rd[road_index].y - _y) / distance;
				r = _x + dx;
				float t1 = _y + dy;

				if (dx > 0) {
					// -1 lies outside both test intervals for positive positions, so only a real
					// limit clips the move.
					if (x < r && x > _x) {
						r = x;
						t1 = t1 - dy + (r - _x) * dy / dx;
					}
				} else {
					if (x > r && x < _x) {
						r = x;
						t1 = t1 - dy + (r - _x) * dy / dx;
					}
				}

				setPosition(CGPointMake(r, t1));
			} else {
				// Overshoot past the vertex carries onto the next segment: it moves speed - distance
				// along it.
				float newl = (float) Math
						.sqrt((rd[road_index + 1].y - rd[road_index].y)
								* (rd[road_index + 1].y - rd[road_index].y)
								+ (rd[road_index + 1].x - rd[road_index].x)
								* (rd[road_index + 1].x - rd[road_index].x));

				// Example: with 0.2 left to the vertex and a step of 0.5, the unit lands 0.3 along
				// the next segment. The next call derives a new index from _x.
				float dx = ((_speed / slowdown) - distance)
						* (rd[road_index + 1].x - rd[road_index].x) / newl;
				float dy = ((_speed / slowdown) - distance)
						* (rd[road_index + 1].y - rd[road_index].y) / newl;
				r = rd[road_index].x + dx;
				float t1 = rd[road_index].y + dy;

				if (dx > 0) {
					if (x < r && x > _x) {
						r = x;
						t1 = t1 - dy + (r - _x) * dy / dx;
					}
				} else {
					if (x > r && x < _x) {
						r = x;
						t1 = t1 - dy + (r - _x) * dy / dx;
					}
				}
				setPosition(CGPointMake(r, t1));
			}
		}
		// The difference is wrapped into (-180, 180]. Example: _angle 350 and a 10 gives −340,
		// wrapped to 20, so _angle turns by 0.1 this call.
		float k = a - _angle;
		while (k > 180) {
			k -= 360;
		}
		while (k < -180) {
			k += 360;
		}
		if (Math.abs(k) > 0.1) {
			k = k / Math.abs(k) / 10;
		}
		_angle += k;
	}

	/**
	 * Maps friendly kinds 7–13 onto enemy kinds 0–6 (FRIEND_RIDER 9 becomes ENEMY_RIDER 2), so
	 * tables and kind checks treat both sides alike. Use isFriend() or _warriorType to tell the
	 * sides apart.
	 */
	public TYPES getType() {
		if (_warriorType.value() > TYPES.WARRIOR_TYPE_ENEMY_CASTLE.value()
				&& _warriorType.value() < TYPES.WARRIOR_TYPE_ENEMY_BALLON1
						.value()) {
			return TYPES.get(_warriorType.value() - 7);
		}
		return _warriorType;
	}

	/**
	 * Drawing happens in the unit frame: translate to (_x, _y + _deltaY), rotate by _angle, and
	 * mirror x when not facing forward. After the sprite come the boss and ballista wheels, then
	 * flyer splinters. The money pop-up is drawn after the matrix is popped.
	 */
	@Override
	public void draw(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(_x, _y + _deltaY, 0);
		gl.glRotatef(_angle, 0, 0, 1);
		if (!_forward) {
			gl.glScalef(-1.0f, 1.0f, 1);
		}

		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
			// Castle frame by life fraction: 0 down to 3/4, then 1, 2 and 3 below 1/2 and 1/4, and
			// 4 at zero. Example: 6000 of 15000 is 0.4, giving frame 2.
			float v = _life / _maxLife;
			int i = 0;
			if (v < 3.0 / 4.0) {
				i = 1;
			}
			if (v < 2.0 / 4.0) {
				i = 2;
			}
			if (v < 1.0 / 4.0) {
				i = 3;
			}
			if (v <= 0) {
				i = 4;
			}
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
					_textureId + i, new CGRect(-_w / 2, -_h, _w, _h),
					1.0f);

		}
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1 && _life > 0) {
			if (iPadBuild) {
				// In its firing position the boss body sways more (×6, ×2) than while approaching
				// (×2, ×1). Wheels turn 9° per counter tick, for example counter 45 gives 5 × 9 =
				// 45°.
				if (_x + _bossDistance > GameField.ourCastle().posX()) {
					TextureDepot
							.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(
									gl,
									286,
									new CGRect(
											(float) (-_w
													/ 2
													+ Math.sin((float) _animationIndex * 3.14 / 10.0 - 1.57) * 6),
											(float) (-_h + Math
													.sin((float) _animationIndex * 3.14 / 5.0) * 2),
											_w, _h), 1.0f);
					gl.glPushMatrix();
					gl.glTranslatef(-40, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(24, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
				} else {
					TextureDepot
							.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(
									gl,
									286,
									new CGRect(
											(float) (-_w
													/ 2
													+ Math.sin((float) _animationIndex * 3.14 / 10.0 - 1.57) * 2),
											(float) (-_h + Math
													.sin((float) _animationIndex * 3.14 / 5.0)),
											_w, _h), 1.0f);
					gl.glPushMatrix();
					gl.glTranslatef(-40, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(24, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
				}
			} else {
				if (_x + _bossDistance > GameField.ourCastle().posX()) {
					TextureDepot
							.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(
									gl,
									286,
									new CGRect(
											(float) (-_w
													/ 2
													+ Math.sin((float) _animationIndex * 3.14 / 10.0 - 1.57) * 6),
											(float) (-_h + Math
													.sin((float) _animationIndex * 3.14 / 5.0) * 2),
											_w, _h), 1.0f);
					gl.glPushMatrix();
					gl.glTranslatef(-20, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(12, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
				} else {
					TextureDepot
							.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(
									gl,
									286,
									new CGRect(
											(float) (-_w
													/ 2
													+ Math.sin((float) _animationIndex * 3.14 / 10.0 - 1.57) * 2),
											(float) (-_h + Math
													.sin((float) _animationIndex * 3.14 / 5.0)),
											_w, _h), 1.0f);
					gl.glPushMatrix();
					gl.glTranslatef(-20, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(12, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
				}
			}
		}
		// The friendly catapult shares texture 521 with the enemy one, so its facing sign is
		// inverted.
		float facing = 1;
		if (_warriorType == TYPES.WARRIOR_TYPE_FRIEND_CATAPULT) {
			facing = -1;
		}

		if (getType() != TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
			// k turns the fight frame toward the target, or toward the paling when there is none.
			// The rectangle width −k·_w does the mirroring.
			if (_fight && _life > 0) {
				float k = 1 * facing;

				if (_nearestWarrior != null) {
					if ((_x > _nearestWarrior.posX() && _isFriend)
							|| (_x < _nearestWarrior.posX() && !_isFriend)) {
						k = -1 * facing;
					}

				} else {
					if (_forward) {
						if ((_x > GameField.ourCastle().palingDistance(
								_isFriend, _forward, position()) && _isFriend)
								|| (_x < GameField.ourCastle()
										.palingDistance(_isFriend, _forward,
												position()) && !_isFriend)) {
							k = -1 * facing;
						}
					} else {
						if ((_x < GameField.ourCastle().palingDistance(
								_isFriend, _forward, position()) && _isFriend)
								|| (_x > GameField.ourCastle()
										.palingDistance(_isFriend, _forward,
												position()) && !_isFriend)) {
							k = -1 * facing;
						}
					}
				}
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2) {
					k = -1;
				}
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
						.drawAtlas(
								gl,
								(int) (_textureId
										+ walkAnimations[getType().value()] + _damageStep),
								new CGRect((_w * k / 2), -_h, -k * _w,
										_h), 1.0f);
			} else {
				float k = -1 * facing;
				int idx = _textureId + _animationIndex;
				// The boss and ballista keep body frame 0 while their wheels animate.
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
					idx = _textureId;
				}
				if (_life <= 0 && deathAnimations[getType().value()] > 0) {
					idx = _textureId + walkAnimations[getType().value()]
							+ fight_animations[getType().value()] + _deathIndex;
				} else if (_damIndex > 0) {

					// Flinch frames run up and back: for a length of 6, _damIndex 1, 3 and 5 pick
					// offsets 1, 3 and 1 past the fight frames.
					idx = _textureId

					+ walkAnimations[getType().value()]

					+ fight_animations[getType().value()]

					+ _currentDamAnimations / 2

					- Math.abs(_damIndex - _currentDamAnimations / 2);

				}
				if (getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
						|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2) {
					k = -1;
				}
				// Both branches draw with alpha (_dead / 200) × 2. The second one skips an
				// iPadBuild kamikadze's frames above 381 once _kamikazeShow is cleared.
				if (!(iPadBuild)
						&& ((getType() == TYPES.WARRIOR_TYPE_ENEMY_ARCHER)
								|| getType() == TYPES.WARRIOR_TYPE_ENEMY_KNIGHT
								|| getType() == TYPES.WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT)
						&& idx != _textureId + _animationIndex) {

					TextureDepot.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, idx,
									new CGRect((_w * k / 2), -_h,
											-k * _w, _h),
									(float) (_dead / 200.0f) * 2);

				} else if (!(iPadBuild)
						|| getType() != TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE
						|| idx <= 381 || _kamikazeShow) {
					TextureDepot
							.getInstance()
							.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(
									gl,
									idx,
									new CGRect((_w * k / 2), -_h,
											-k * _w, _h),
									(float) (_dead / 200.0f) * 2);
				}

			}

		}
		// The boss wheels are drawn again after the sprite pass.
		if (iPadBuild) {
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1 && _life > 0) {
				if (_x + _bossDistance > GameField.ourCastle().posX()) {
					gl.glPushMatrix();
					gl.glTranslatef(-40, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(24, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
				} else {
					gl.glPushMatrix();
					gl.glTranslatef(-40, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(24, -12, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-16, -16, 32, 32), 1.0f);
					gl.glPopMatrix();
				}
			}
		} else {
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1 && _life > 0) {
				if (_x + _bossDistance > GameField.ourCastle().posX()) {
					gl.glPushMatrix();
					gl.glTranslatef(-20, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(12, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
				} else {
					gl.glPushMatrix();
					gl.glTranslatef(-20, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
					gl.glPushMatrix();
					gl.glTranslatef(12, -6, 0);
					gl.glRotatef(_bossWheelIndex % 40 * 360 / 40, 0, 0, 1);
					gl.glScalef(0.7f, 0.7f, 1);
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
							.drawAtlas(gl, 179,
									new CGRect(-8, -8, 16, 16), 1.0f);
					gl.glPopMatrix();
				}
			}
		}

		// Ballista wheels turn 6° per walk frame, and the second wheel is offset by 30°.
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA && _life > 0) {
			if (iPadBuild) {
				gl.glPushMatrix();
				gl.glTranslatef(-30, -8, 0);
				gl.glRotatef(_animationIndex * 6, 0, 0, 1);
				gl.glScalef(0.7f, 0.7f, 1);
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
						.drawAtlas(gl, 179,
								new CGRect(-16, -16, 32, 32), 1.0f);
				gl.glPopMatrix();
				gl.glPushMatrix();
				gl.glTranslatef(30, -8, 0);
				gl.glRotatef(_animationIndex * 6 + 30, 0, 0, 1);
				gl.glScalef(0.7f, 0.7f, 1);
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
						.drawAtlas(gl, 179,
								new CGRect(-16, -16, 32, 32), 1.0f);
				gl.glPopMatrix();
			} else {
				gl.glPushMatrix();
				gl.glTranslatef(-15, -4, 0);
				gl.glRotatef(_animationIndex * 6, 0, 0, 1);
				gl.glScalef(0.8f, 0.8f, 1);
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
						.drawAtlas(gl, 179,
								new CGRect(-8, -8, 16, 16), 1.0f);
				gl.glPopMatrix();
				gl.glPushMatrix();
				gl.glTranslatef(15, -4, 0);
				gl.glRotatef(_animationIndex * 6 + 30, 0, 0, 1);
				gl.glScalef(0.8f, 0.8f, 1);
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES)
						.drawAtlas(gl, 179,
								new CGRect(-8, -8, 16, 16), 1.0f);
				gl.glPopMatrix();
			}

		}
		if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
				|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
				|| getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLON3
				|| getType() == TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {
			// Splinters on flyers are drawn inside the unit's transformed frame.
			for (Splinter splinterObject : _splinters.reverse()) {
				splinterObject.draw(gl);
			}
		}
		
		gl.glPopMatrix();
		if (_lastMoneyStep != 0 && _lastMoney != 0) {
			String format;
			if (_lastMoney > 0) {
				format = "+%d";
			} else {
				format = "%d";
			}
			
			// The 180° turn about y plus the shift maps x to 480 − x, so text drawn at 480 − _x
			// lands at _x. Alpha fades from 1 to 0 over SCORE_STEPS frames.
			if (GameField.isLeftyMode()){
				gl.glPushMatrix();
				gl.glRotatef(180, 0, 1, 0);
				gl.glTranslatef(-480, 0, 0);
				FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())				
				.drawText(
				
				gl,
				
				String.format(format, _lastMoney),
				
				
				new CGPoint(480 - _x, _y - 30 + _lastMoneyStep - _h - 15),
				
				
				480,
				
				(Font.FontAnchor.BOTTOM.value() | Font.FontAnchor.HCENTER
										.value()),
				
				Font.FontAnchor.HCENTER.value(),
				
				

				_lastMoneyStep / (float) SCORE_STEPS);
				
				gl.glPopMatrix();
			}else{
				FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())
				
				.drawText(
				
				gl,
				
				String.format(format, _lastMoney),
				
				
				new CGPoint(_x, _y - 30 + _lastMoneyStep - _h - 15),
				
				
				480,
				
				(Font.FontAnchor.BOTTOM.value() | Font.FontAnchor.HCENTER
										.value()),
				
				Font.FontAnchor.HCENTER.value(),
				
				

				_lastMoneyStep / (float) SCORE_STEPS);
				
			}

		}
		
	}

	public float getBattleDistance() {
		return _battleDistance;
	}

	/**
	 * Restores from the float array saved under _saveID. setType runs first to rebuild texture,
	 * size, outline and head point, and then the saved values overwrite the scaled life, speed,
	 * damage and distances.
	 */
	@Override
	public void readFromRMS(GL10 gl) {
		super.readFromRMS(gl);
		float[] saveArr = (float[]) RMSDepot.instance().loadArray(_saveID);
		// Slot 12 holds the type and slot 31 the difficulty; both are needed before setType.
		_warriorType = TYPES.get((int) saveArr[12]);
		// Castles are made at level 1 and every other unit at the field's level, which is restored
		// before the units.
		setType(_warriorType, _warriorType == TYPES.WARRIOR_TYPE_ENEMY_CASTLE
				|| _warriorType == TYPES.WARRIOR_TYPE_FRIEND_CASTLE ? 1 : GameField.level(), (int) saveArr[31]);
		_speed = saveArr[0];
		_life = (int) saveArr[1];
		_angle = saveArr[2];
		_dead = (int) saveArr[3];
		_enemyFlagTaken = saveArr[4] != 0.0f;
		_ourFlagTaken = saveArr[5] != 0.0f;
		_dist = saveArr[6];
		_animationIndex = (int) saveArr[7];
		_animCounter = (int) saveArr[8];
		_forward = saveArr[9] != 0.0f;
		_lastScore = (int) saveArr[10];
		_lastScoreStep = (int) saveArr[11];
		_isFriend = saveArr[13] != 0.0f;

		_damageStep = saveArr[14];
		_fight = saveArr[15] != 0.0f;
		_battleDistance = saveArr[16];
		_resetTime = (int) saveArr[17];
		_reset = (int) saveArr[18];
		_damage = saveArr[19];
		_maxLife = saveArr[20];
		_lastArrowId = (int) saveArr[21];
		_money = saveArr[24];

		_deathIndex = (int) saveArr[25];
		_damIndex = (int) saveArr[26];
		_damTime = (int) saveArr[27];
		_currentDamAnimations = (int) saveArr[28];

		_lastMoney = (int) saveArr[29];
		_lastMoneyStep = (int) saveArr[30];
		_difficulty = (int) saveArr[31];

		// Children are reloaded from keys "<saveID>Arrow<i>" and "<saveID>Splinter<i>", with their
		// counts in slots 22 and 23.
		_arrows.clear();
		_splinters.clear();
		int arrowsCount = (int) saveArr[22];
		for (int i = 0; i < arrowsCount; i++) {
			Arrow arrow = new Arrow();
			arrow.setDifficulty(_difficulty);
			arrow.setSaveId(String.format("%sArrow%d", _saveID, i));
			arrow.readFromRMS(gl);
			_arrows.add(arrow);
		}
		int splintersCount = (int) saveArr[23];
		for (int i = 0; i < splintersCount; i++) {
			Splinter splinter = new Splinter();
			splinter.setSaveId(String.format("%sSplinter%d", _saveID, i));
			splinter.readFromRMS(gl);
			_splinters.add(splinter);
		}

		// Ground units are snapped back onto the road, which recomputes _angle and _y.
		if (!(getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE || _canFly)) {
			correctYPosition();
		}
	}

	/**
	 * Slots 0–31 of a 50-float array map one for one to readFromRMS, with booleans stored as 1 or
	 * 0. Both methods must change together.
	 */
	@Override
	public void saveToRMS(GL10 gl) {
		super.saveToRMS(gl);
		float[] saveArr = new float[50];
		saveArr[0] = _speed;
		saveArr[1] = _life;
		saveArr[2] = _angle;
		saveArr[3] = _dead;
		saveArr[4] = _enemyFlagTaken ? 1 : 0;
		saveArr[5] = _ourFlagTaken ? 1 : 0;
		saveArr[6] = _dist;
		saveArr[7] = _animationIndex;
		saveArr[8] = _animCounter;
		saveArr[9] = _forward ? 1 : 0;
		saveArr[10] = _lastScore;
		saveArr[11] = _lastScoreStep;
		saveArr[12] = _warriorType.value();
		saveArr[13] = _isFriend ? 1 : 0;

		saveArr[14] = _damageStep;
		saveArr[15] = _fight ? 1 : 0;
		saveArr[16] = _battleDistance;
		saveArr[17] = _resetTime;
		saveArr[18] = _reset;
		saveArr[19] = _damage;
		saveArr[20] = _maxLife;
		saveArr[21] = _lastArrowId;
		saveArr[24] = _money;

		saveArr[25] = _deathIndex;
		saveArr[26] = _damIndex;
		saveArr[27] = _damTime;
		saveArr[28] = _currentDamAnimations;
		saveArr[29] = _lastMoney;
		saveArr[30] = _lastMoneyStep;
		saveArr[31] = _difficulty;

		for (int i = 0; i < _arrows.size(); i++) {
			Arrow arrow = _arrows.get(i);
			arrow.setSaveId(String.format("%sArrow%d", _saveID, i));
			arrow.saveToRMS(gl);
		}
		saveArr[22] = _arrows.size();
		for (int i = 0; i < _splinters.size(); i++) {
			Splinter splinter = _splinters.get(i);
			splinter.setSaveId(String.format("%sSplinter%d", _saveID, i));
			splinter.saveToRMS(gl);
		}
		saveArr[23] = _splinters.size();
		RMSDepot.instance().saveArray(saveArr, _saveID);
	}

	/**
	 * Places the unit on the road at its current x, facing along the segment. It uses the same
	 * index rule as moveAlongRoad().
	 */
	public void correctYPosition() {
		boolean t = !(_isFriend ^ _forward);
		CGPoint[] rd = GameField.road(t);
		int road_index;
		if (t) {
			road_index = (int) (29 - ((_x / GameField.ROAD_STEP) + 1) + 1);
		} else {
			road_index = (int) ((_x / GameField.ROAD_STEP) + 3);
		}

		float a = 0;
		if (t) {
			a = DrawUtils.calcAngle(rd[road_index].x
					- rd[road_index - 1].x, rd[road_index].y
					- rd[road_index - 1].y)
					+ 180;
		} else {
			a = DrawUtils.calcAngle(rd[road_index].x
					- rd[road_index - 1].x, rd[road_index].y
					- rd[road_index - 1].y);
		}
		_angle = a;
		// _y comes from GameField.roadY at the current x rather than from the polyline vertices.
		_y = GameField.roadY(_x);
	}

	/**
	 * Configures the unit: difficulty, type, side, base stats per kind, then level and difficulty
	 * scaling, the outline, and build-specific sizing. Upgrade levels must be set beforehand.
	 */
	public void setType(TYPES aType, int level, int difficulty) {
		_difficulty = difficulty;
		_warriorType = aType;
		// Friendly exactly for values 7 through 13.
		_isFriend = aType.value() > TYPES.WARRIOR_TYPE_ENEMY_CASTLE.value()
				&& aType.value() <= TYPES.WARRIOR_TYPE_FRIEND_CASTLE.value();

		switch (_warriorType) {

		case WARRIOR_TYPE_ENEMY_KNIGHT: {
			setTextureId(383);
			setSize(CGSizeMake(34, 34));
			_life = KNIGHT_LIFE;
			_maxLife = KNIGHT_LIFE;
			_speed = KNIGHT_SPEED;
			_damage = KNIGHT_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(0, 38);
			} else {
				_headPoint = CGPointMake(0, 38);
			}
		}
			break;

		case WARRIOR_TYPE_ENEMY_ARCHER: {

			setTextureId(141);

			setSize(CGSizeMake(34, 34));
			_life = ARCHER_LIFE;
			_maxLife = ARCHER_LIFE;
			_speed = ARCHER_SPEED;
			_damage = ARCHER_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 36);
			} else {
				_headPoint = CGPointMake(2, 36);
			}

			if (iPadBuild) {
				_battleDistance = 255.0f + (Rand.rand() % 25);
			} else {
				_battleDistance = ARCHER_DISTANCE + (Rand.rand() % 10);
			}
			_resetTime = ARCHER_RESET_TIME;
			_canShoot = YES;
		}
			break;

		case WARRIOR_TYPE_ENEMY_RIDER: {

			setTextureId(416);

			setSize(CGSizeMake(52, 52));
			_life = RIDER_LIFE;
			_maxLife = RIDER_LIFE;
			_speed = RIDER_SPED;
			_damage = RIDER_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(-2, 35);
			} else {
				_headPoint = CGPointMake(-2, 35);
			}
		}
			break;

		case WARRIOR_TYPE_ENEMY_CATAPULT: {

			setTextureId(521);

			if (iPadBuild) {
				setSize(CGSizeMake(100, 100));
			} else {
				setSize(CGSizeMake(100, 100));
			}
			_life = CATAPULT_LIFE;
			_maxLife = CATAPULT_LIFE;
			_speed = CATAPULT_SPEED
					* getPercentSpeedByLevel(_catapultLevel);
			_damage = CATAPULT_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 40);
				_battleDistance = (Rand.rand() % 50 + CATAPULT_DISTANCE) * 1.5f;
			} else {
				_headPoint = CGPointMake(2, 40);
				_battleDistance = CATAPULT_DISTANCE + (Rand.rand() % 50);
			}
			_resetTime = CATAPULT_RESET_TIME;
			_canShoot = YES;

		}
			break;

		case WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT: {

			setTextureId(319);
			setSize(CGSizeMake(34, 34));
			_life = HEAVY_KNIGHT_LIFE;
			_maxLife = HEAVY_KNIGHT_LIFE;
			_speed = HEAVY_KNIGHT_SPEED;
			_damage = HEAVY_KNIGHT_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(-2, 38);
			} else {
				_headPoint = CGPointMake(-2, 38);
			}
		}
			break;

		case WARRIOR_TYPE_ENEMY_KAMIKADZE: {
			setTextureId(352);
			setSize(CGSizeMake(34, 34));
			_life = KAMIKADZE_LIFE;
			_maxLife = KAMIKADZE_LIFE;
			if (iPadBuild) {
				_speed = 0.54f;
				_headPoint = CGPointMake(3, 38);
			} else {
				_speed = KAMIKADZE_SPEED;
				_headPoint = CGPointMake(3, 38);
			}
			_damage = KAMIKADZE_DAMAGE;
		}
			break;

		case WARRIOR_TYPE_ENEMY_CASTLE: {
			setTextureId(124);

			if (iPadBuild) {
				setSize(CGSizeMake(100, 100));
				_headPoint = CGPointMake(0, 100);
			} else {
				setSize(CGSizeMake(100, 100));
				_headPoint = CGPointMake(0, 100);
			}
			_life = 15000;
			_maxLife = 15000;
			_speed = 0;
			_battleDistance = 0;
			_animationIndex = 0;
		}
			break;

		case WARRIOR_TYPE_FRIEND_KNIGHT: {

			setTextureId(625);
			setSize(CGSizeMake(34, 34));
			_life = KNIGHT_LIFE;
			_maxLife = KNIGHT_LIFE;
			_speed = KNIGHT_SPEED;
			_damage = KNIGHT_DAMAGE
					* getPercentDamageByLevel(_swordsmenLevel);
			if (iPadBuild) {
				_headPoint = CGPointMake(0, 38);
			} else {
				_headPoint = CGPointMake(0, 38);
			}
		}
			break;

		case WARRIOR_TYPE_FRIEND_ARCHER: {

			setTextureId(483);
			setSize(CGSizeMake(34, 34));
			_life = ARCHER_LIFE;
			_maxLife = ARCHER_LIFE;
			_speed = ARCHER_SPEED;
			_damage = ARCHER_DAMAGE
					* getPercentDamageByLevel(_archerLevel);

			if (iPadBuild) {
				_headPoint = CGPointMake(2, 36);
			} else {
				_headPoint = CGPointMake(2, 36);
			}
			if (iPadBuild) {
				_battleDistance = 255.0f + (Rand.rand() % 25);
			} else {
				_battleDistance = ARCHER_DISTANCE + (Rand.rand() % 10);
			}
			_resetTime = ARCHER_RESET_TIME;
			_canShoot = YES;
		}
			break;

		case WARRIOR_TYPE_FRIEND_RIDER: {
			setTextureId(658);
			setSize(CGSizeMake(52, 52));
			_life = RIDER_LIFE;
			_maxLife = RIDER_LIFE;
			_speed = RIDER_SPED
					* getPercentSpeedByLevel(_ridersLevel);
			_damage = RIDER_DAMAGE
					* getPercentDamageByLevel(_ridersLevel);
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 35);
			} else {
				_headPoint = CGPointMake(2, 35);
			}
		}
			break;

		case WARRIOR_TYPE_FRIEND_CATAPULT: {

			setTextureId(521);

			if (iPadBuild) {

				setSize(CGSizeMake(100, 100));
			} else {
				setSize(CGSizeMake(100, 100));
			}

			_life = CATAPULT_LIFE;
			_maxLife = CATAPULT_LIFE;
			_speed = CATAPULT_SPEED;
			_damage = CATAPULT_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 40);
				_battleDistance = (Rand.rand() % 50 + CATAPULT_DISTANCE) * 1.5f;
			} else {
				_headPoint = CGPointMake(2, 40);
				_battleDistance = CATAPULT_DISTANCE + (Rand.rand() % 50);
			}
			_resetTime = CATAPULT_RESET_TIME;
			_canShoot = YES;
		}
			break;

		case WARRIOR_TYPE_FRIEND_HEAVY_KNIGHT: {
			setTextureId(592);
			setSize(CGSizeMake(34, 34));
			_life = HEAVY_KNIGHT_LIFE;
			_maxLife = HEAVY_KNIGHT_LIFE;
			_speed = HEAVY_KNIGHT_SPEED;

			_damage = HEAVY_KNIGHT_DAMAGE
					* getPercentDamageByLevel(_axemenLevel);
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 38);
			} else {
				_headPoint = CGPointMake(2, 38);
			}
		}
			break;

		case WARRIOR_TYPE_FRIEND_KAMIKADZE: {

			setTextureId(625);
			setSize(CGSizeMake(34, 34));
			_life = KAMIKADZE_LIFE;
			_maxLife = KAMIKADZE_LIFE;
			_speed = KAMIKADZE_SPEED;
			_damage = KAMIKADZE_DAMAGE;
			_headPoint = CGPointMake(3, 24);
		}
			break;

		case WARRIOR_TYPE_FRIEND_CASTLE: {
			setTextureId(119);

			if (iPadBuild) {
				setSize(CGSizeMake(100, 100));
				_headPoint = CGPointMake(0, 100);
			} else {
				setSize(CGSizeMake(100, 100));
				_headPoint = CGPointMake(0, 100);
			}
			_life = 15000;
			_maxLife = 15000;
			_speed = 0;
			_battleDistance = 0;
			_animationIndex = 0;
		}
			break;

		case WARRIOR_TYPE_ENEMY_BALLON1:
		case WARRIOR_TYPE_ENEMY_BALLON2:
		case WARRIOR_TYPE_ENEMY_BALLON3: {
			// BALLON1 uses its own texture; BALLON2 and BALLON3 share one.
			if (_warriorType == TYPES.WARRIOR_TYPE_ENEMY_BALLON1) {
				setTextureId(258);
			} else {

				setTextureId(272);
			}
			if (iPadBuild) {
				_battleDistance = 400;
			} else {
				_battleDistance = 300;
			}

			setSize(CGSizeMake(40, 40));
			_life = BALLON_LIFE;
			_maxLife = BALLON_LIFE;
			_speed = 0.5f;
			_damage = 0;
			_headPoint = CGPointMake(0, 3);
			_animationIndex = Rand.rand() % 3;
			_resetTime = ARCHER_RESET_TIME;
			_canShoot = YES;
			_canFly = YES;
		}

			break;

		case WARRIOR_TYPE_ENEMY_AIRSHEEP: {
			setTextureId(136);
			setSize(CGSizeMake(46, 46));
			_life = AIRSHEEP_LIFE;
			_maxLife = AIRSHEEP_LIFE;

			_speed = 0.65f;
			_damage = 0;

			if (iPadBuild) {
				_headPoint = CGPointMake(0, 22);
			} else {
				_headPoint = CGPointMake(0, 22);
			}

			_battleDistance = 10;
			_animationIndex = Rand.rand() % 3;

			_resetTime = 500;
			_canFly = YES;

		}
			break;

		case WARRIOR_TYPE_ENEMY_BOSS1: {
			setTextureId(287);

			setSize(CGSizeMake(80, 80));
			_life = 2300;
			_maxLife = 2300;
			_speed = 0.1f;
			_damage = 0;
			_headPoint = CGPointMake(14, 68);
			_battleDistance = 400 + (Rand.rand() % 10);
			_resetTime = ARCHER_RESET_TIME;
			_canShoot = YES;
		}
			break;

		case WARRIOR_TYPE_ENEMY_BALLISTA: {

			setTextureId(180);

			setSize(CGSizeMake(64, 32));
			_life = BALLISTA_LIFE;
			_maxLife = BALLISTA_LIFE;
			_speed = BALLISTA_SPEED;
			_damage = BALLISTA_DAMAGE;
			if (iPadBuild) {
				_headPoint = CGPointMake(2, 16);
				_battleDistance = (Rand.rand() % 50 + BALLISTA_DISTANCE) * 1.5f;
			} else {
				_headPoint = CGPointMake(2, 16);
				_battleDistance = BALLISTA_DISTANCE + (Rand.rand() % 50);
			}
			_resetTime = BALLISTA_RESET_TIME;
			_canShoot = YES;
		}
			break;

		default:

			break;

		}
		// difficulty

		if (_difficulty != Consts.DIFFICULTY.DIFF_HARD.value()) {
			level += 1;
		}

		// Life factor ln(L + 1.5) + (0.5L − 5) / 25 − 0.3. At L = 10 it is ≈2.142, so damage
		// becomes ×1.071. From L = 44 the slope drops to 0.1 with +0.7, taking 4.155 at 43 to
		// 4.194 at 44.
		float kl = (float) (Math.log(level + 1.5f)
				+ ((level * 0.5) - 5.0) / 25.0 - 0.3);
		if (level >= 44) {

			kl = (float) (Math.log(level + 1.5)
					+ ((level * 0.1) - 5.0) / 25.0 - 0.3 + 0.7);
		}
		// Damage is scaled here, so the difficulty multipliers on kl below change only life. The
		// one exception is DIFF_CHEAT's explicit ×5.
		_damage *= kl * 0.5;

		if (_warriorType == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
			// Castle life uses its own curve: at L = 2 it is ln 3.2 × 0.6 ≈ 0.698.
			kl = (float) (Math.log(level + 1.2) * 0.6);
		}

		// Speed grows as ln(L) / 4.3 + 1, from 1.0 at level 1 to its cap of ≈1.806 from level 32.
		float speedFactor = (float) ((Math.log(level) / 4.3) + 1.0);
		if (level > 31) {
			speedFactor = (float) ((Math.log(32.0) / 4.3) + 1.0);
		}

		switch (Consts.DIFFICULTY.get(_difficulty)) {

		case DIFF_EASY:
			kl *= 0.5f;
			speedFactor *= 0.8f;
			break;
		case DIFF_HARD:
			kl *= 1.15f;
			break;
		case DIFF_NORMAL:
			kl *= 0.9f;
			break;
		// DIFF_CHEAT: castles get log curves, life ×4 from level 3, speed ×1.5 at level 3 and ×2
		// beyond, damage ×5, and reload time halved for balloons or cut to a fifth otherwise
		// (integer division: 130 becomes 26).
		case DIFF_CHEAT:
			if (_warriorType == TYPES.WARRIOR_TYPE_FRIEND_CASTLE) {
				kl = (float) (Math.log(level + 15) * 0.9);
			}
			if (_warriorType == TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
				kl = (float) (Math.log(level + 7) * 0.5);
			}

			if (level >= 3) {
				kl *= 4;
			}

			if (level == 3) {
				speedFactor *= 1.5;
			}

			if (level > 3) {
				speedFactor *= 2;
			}

			_damage *= 5;

			if (_warriorType == TYPES.WARRIOR_TYPE_ENEMY_BALLON1
					|| _warriorType == TYPES.WARRIOR_TYPE_ENEMY_BALLON2
					|| _warriorType == TYPES.WARRIOR_TYPE_ENEMY_BALLON3) {
				_resetTime /= 2;
			} else {
				_resetTime /= 5;
			}

			break;
		default:
			break;
		}
		// Friendly units get 0.7 of both the life and the speed factor.
		if (_isFriend) {

			kl *= 0.7f;
			speedFactor *= 0.7f;
		}
		// Example, enemy knight on NORMAL at field level 9, so L = 10: kl = 2.142 × 0.9 ≈ 1.928,
		// life = (int)(100 × 1.928 × 0.9) = 173, speed = 0.2 × 1.536 × 0.95 ≈ 0.292, damage ≈
		// 10.7.
		_life = (int) (_life * kl * 0.9f);
		_maxLife = _life;

		_speed *= speedFactor;
		_speed *= 0.95f;

		_currentLevel = level;
		// The outline is built only now that _warriorType is set.
		initPoints();
		// iPadBuild doubles size and speed and stretches battle distance ×1.4, keeping the outline
		// unscaled. Otherwise castle, boss and flyers halve their outline and head point, while
		// other kinds grow the sprite 1.5× and shrink the outline to 0.75.
		if (iPadBuild) {
			setSize(_w * 2, _h * 2);
			_speed *= 2;
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT) {
				_deltaY = 8;
			} else {
				_deltaY = 5;
			}
			_battleDistance *= 1.4f;
		} else {
			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CATAPULT) {
				_deltaY = 8;
			} else if (getType() == TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
				_deltaY = 0;
			} else {
				_deltaY = 5;
			}

			if (getType() == TYPES.WARRIOR_TYPE_ENEMY_CASTLE || getType() == TYPES.WARRIOR_TYPE_ENEMY_BOSS1 || _canFly) {

				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(_points[i].x * 0.5f,
							_points[i].y * 0.5f);
				}
				_headPoint = CGPointMake(_headPoint.x * 0.5f,
						_headPoint.y * 0.5f);
			} else {
				setSize(_w * 1.5f, _h * 1.5f);
				for (int i = 0; i < _pointsSize; i++) {
					_points[i] = CGPointMake(_points[i].x * 0.75f,
							_points[i].y * 0.75f);
					// This runs once per outline point, so the head point shrinks by 0.93 that
					// many times: ×0.748 for 4 points, ×0.602 for the rider's 7.
					_headPoint = CGPointMake(_headPoint.x * 0.93f,
							_headPoint.y * 0.93f);
				}
			}
		}
	}
}
