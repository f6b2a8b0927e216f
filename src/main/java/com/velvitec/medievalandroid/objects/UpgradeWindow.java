/*
 * Runs an upgrade shop overlay that slides into view, lets the player pick one of 17 upgrade
 * buttons, shows the description and cost of that upgrade's next level, and spends gold to raise
 * the level stored on the shared ToolBar. Button index i maps to a slot (i+1 for the first eight
 * buttons, i+2 after them), and slot plus 19 times the current level indexes both the cost table
 * and the text table. setToolBar must be called before step or draw, because both read levels and
 * enabled flags from it. step handles slide-in, selection, purchase and slide-out, and draw
 * renders the backdrop, buttons, level numerals, the pulsing glow and the gold total.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class UpgradeWindow extends Drawable
{		
	public static final boolean YES = true;
	public static final boolean NO = false;
	/**
	 * Gold available for purchases; each purchase in step subtracts its cost, and money() reports
	 * what is left.
	 */
	int _money;
	ToolBar _toolBar;
	
	/**
	 * Shown in place of the normal description while Multi-Fire Arrow (slot 5) lacks its
	 * prerequisites; the constructor replaces it with the TextDepot string.
	 */
	String multifire = "Multi-Fire Arrow.\nDepend on Fire Arrow and Multi-Arrow. Please purchase Fire Arrow and Multi-Arrow first.";
	/**
	 * Indexed exactly like costs: slot plus 19 times level, with slots 0 and 9 of each level as
	 * separators. The constructor overwrites all 95 entries from TextDepot, so these literals are
	 * only the initial values.
	 */
	String[] upgradeStrings = {"------", "Standard arrow.",
			"Pierce Arrow. Cost: %d gold.\nThe Piercing Arrow can penetrate multiple enemies.",
			"Fire Arrow. Cost: %d gold.\nThis arrow will set your enemies on fire causing additional damage.",
			"Multi-Arrow. Cost: %d gold.\nFires 5 arrows at once across your enemies.",
			"Multi-Fire Arrow. Cost: %d gold.\nFires 5 flaming arrows at your foes setting them on fire causing additional damage.",
			"Boulder. Cost: %d gold.\nSends a huge stone flying at your enemies.",
			"Bomb Arrow. Cost: %d gold.\nThe bomb arrow explodes on impact wounding all nearby enemies.",
			"Health Arrow. Cost: %d gold.\nThe health arrow sends a healing wave of energy to your surrounding allies and repairs your castle.",
			"------", "Factory. Cost: %d gold.\nBuild catapults to pummel the enemy castle. One unit costs 250 gold.",
			"Archery Range. Cost: %d gold.\nTrains archers for your army. They will attack your foes from a distance. One unit costs 75 gold.",
			"Stable. Cost: %d gold.\nTrains raiders for your army. This light cavalry hits hard and travels quickly. One unit costs 200 gold.",
			"Armory. Cost: %d gold.\nTrains Axemen for your army. A slow moving, heavily armed axe-wield solider. One unit costs 150 gold.",
			"Barracks. Cost: %d gold.\nTrains Knights for your army. Loyal troops that are well armed. One unit costs 75 gold.",
			"Castle life. cost %d", "Purchase Hot Oil Cauldron. (Requires Castle Level 3).",
			"Build an additional archer tower for your Castle. (Requires Castle Level 4).",
			"Build Stockade (Requires Castle Level 2).", "------",
			"Standard arrow level 2. Cost %d gold.\nRecharge 30%% faster.",
			"Pierce Arrow level 2. Cost: %d gold.\nRecharge 30%% faster.",
			"Fire Arrow level 2. Cost: %d gold.\nRecharge 30%% faster.",
			"Multi-Arrow level 2. Cost II: %d gold.\nRecharge 30%% faster.",
			"Multi-Fire Arrow level 2. Cost: %d gold.\nRecharge 30%% faster.",
			"Boulder level 2. Cost: %d gold.\nRecharge 30%% faster.",
			"Bomb Arrow level 2. Cost: %d gold.\nRecharge 30%% faster.",
			"Health Arrow level 2. Cost: %d gold.\nRecharge 30%% faster.", "------",
			"Factory. Already purchased.\nBuild catapults to pummel the enemy castle. One unit costs 250 gold.",
			"Archery Range. Already purchased.\nTrains archers for your army. They will attack your foes from a distance. One unit costs 75 gold.",
			"Stable. Cost: Already purchased.\nTrains raiders for your army. This light cavalry hits hard and travels quickly. One unit costs 200 gold.",
			"Armory. Cost: Already purchased.\nTrains Axemen for your army. A slow moving, heavily armed axe-wield solider. One unit costs 150 gold.",
			"Barracks. Cost: Already purchased.\nTrains Knights for your army. Loyal troops that are well armed. One unit costs 75 gold.",
			"Castle level 2: Allows the building of stockades. Costs %d gold.",
			"Hot oil level 2: Increase Hot Oil recharge by 30%%. Costs %d gold.",
			"Archer tower level 2: Cost %d gold.\nRecharge 30%% faster. Costs %d gold.",
			"Stockade level 2: Upgrade Stockade to 2 rows. Costs %d gold.", "------",
			"Standard arrow level 3. Cost %d gold.\nDamage +30%%.",
			"Pierce Arrow level 3. Cost: %d gold.\nDamage +30%%.", "Fire Arrow level 3. Cost: %d gold.\nDamage +30%%.",
			"Multi-Arrow level 3. Cost II: %d gold.\nDamage +30%%.",
			"Multi-Fire Arrow level 3. Cost: %d gold.\nDamage +30%%.", "Boulder level 3. Cost: %d gold.\nDamage +30%%.",
			"Bomb Arrow level 3. Cost: %d gold.\nDamage +30%%.", "Health Arrow level 3. Cost: %d gold.\nDamage +30%%.",
			"------",
			"Factory. Already purchased.\nBuild catapults to pummel the enemy castle. One unit costs 250 gold.",
			"Archery Range. Already purchased.\nTrains archers for your army. They will attack your foes from a distance. One unit costs 75 gold.",
			"Stable. Cost: Already purchased.\nTrains raiders for your army. This light cavalry hits hard and travels quickly. One unit costs 200 gold.",
			"Armory. Cost: Already purchased.\nTrains Axemen for your army. A slow moving, heavily armed axe-wield solider. One unit costs 150 gold.",
			"Barracks. Cost: Already purchased.\nTrains Knights for your army. Loyal troops that are well armed. One unit costs 75 gold.",
			"Castle level 3: Allows for the use of a Cauldron to pour hot oil on your enemies. Cost %d gold.",
			"Hot oil level 3: Increase volume of Hot Oil by 30%%.\nCosts %d gold.",
			"Archer tower level 3: Cost: %d gold.\nDamage +30%%. Costs %d gold.",
			"Stockade level 3: Upgrade Stockade to 3 rows. Costs %d gold.", "------",
			"Standard arrow level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Pierce Arrow level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Fire Arrow level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"5 Arrows level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"5 Fire Arrows level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Big stone level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Bomb Arrow level 4. Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Heal Arrow level 4. Cost: %d gold.\n+50%% heal power. +50%% recharge time.", "------",
			"Factory. Already purchased.\nBuild catapults to pummel the enemy castle. One unit costs 250 gold.",
			"Archery Range. Already purchased.\nTrains archers for your army. They will attack your foes from a distance. One unit costs 75 gold.",
			"Stable. Cost: Already purchased.\nTrains raiders for your army. This light cavalry hits hard and travels quickly. One unit costs 200 gold.",
			"Armory. Cost: Already purchased.\nTrains Axemen for your army. A slow moving, heavily armed axe-wield solider. One unit costs 150 gold.",
			"Barracks. Cost: Already purchased.\nTrains Knights for your army. Loyal troops that are well armed. One unit costs 75 gold.",
			"Castle level 3. Already purchased",
			"Hot oil level 4: Increase Hot Oil Recharge by 50%% and volume by 50%%. Costs %d gold.",
			"Archer tower level 4: Cost: %d gold.\n+50%% damage. +50%% recharge time.",
			"Stockade level 4: Upgrade Stockade to 4 rows. Costs %d gold.", "------",
			"Standard arrow level 4. Already purchased.", "Pierce Arrow level 4. Already purchased.",
			"Fire Arrow level 4. Already purchased.", "5 Arrows level 4. Already purchased.",
			"5 Fire Arrows level 4. Already purchased.", "Big stone level 4. Already purchased.",
			"Bomb Arrow level 4. Already purchased.", "Heal Arrow level 4. Already purchased.", "------",
			"Factory. Already purchased.\nBuild catapults to pummel the enemy castle. One unit costs 250 gold.",
			"Archery Range. Already purchased.\nTrains archers for your army. They will attack your foes from a distance. One unit costs 75 gold.",
			"Stable. Cost: Already purchased.\nTrains raiders for your army. This light cavalry hits hard and travels quickly. One unit costs 200 gold.",
			"Armory. Cost: Already purchased.\nTrains Axemen for your army. A slow moving, heavily armed axe-wield solider. One unit costs 150 gold.",
			"Barracks. Cost: Already purchased.\nTrains Knights for your army. Loyal troops that are well armed. One unit costs 75 gold.",
			"Castle level 3. Already purchased.", "Hot oil level 4: Already purchased.",
			"Archer tower level 4: Already purchased.", "Stockade level 4: Already purchased."};
	// Upgrade costs, 19 entries per upgrade level; -1 marks a separator, 0 a free/unavailable slot
	int[] costs;
	{
		// Slots left unassigned stay 0 and can never be bought. This covers slot 1 at level 0 and
		// every slot at level 4 (indices 77-84 and 86-94), so a level never passes 4 and slot + 19
		// * level stays within 95. For example, Fire Arrow (slot 3) costs costs[3]=1000, then
		// costs[22]=500, costs[41]=500 and costs[60]=1000.
		costs = new int[95];
		costs[0] = -1;
		costs[2] = 750;
		costs[3] = 1000;
		costs[4] = 500;
		costs[5] = 2000;
		costs[6] = 2000;
		costs[7] = 3000;
		costs[8] = 1500;
		costs[9] = -1;

		// Slots 10-18 are the buildings and castle items. Slot 15 is the castle, and its level
		// gates slots 16-18 in step.
		costs[10] = 2000;
		costs[11] = 1750;
		costs[12] = 1800;
		costs[13] = 1600;
		costs[14] = 1500;
		costs[15] = 4000;
		costs[16] = 2000;
		costs[17] = 2000;
		costs[18] = 2000;
		costs[19] = -1;
		
		costs[20] = 750;
		costs[21] = 325;
		costs[22] = 500;
		costs[23] = 250;
		costs[24] = 1000;
		costs[25] = 1000;
		costs[26] = 1500;
		costs[27] = 750;
		costs[28] = -1;
		
		costs[29] = 2750;
		costs[30] = 2500;
		costs[31] = 2550;
		costs[32] = 2350;
		costs[33] = 2250;
		costs[34] = 4000;
		costs[35] = 2500;
		costs[36] = 2500;
		costs[37] = 2500;
		costs[38] = -1;

		costs[39] = 750;
		costs[40] = 325;
		costs[41] = 500;
		costs[42] = 250;
		costs[43] = 1000;
		costs[44] = 1000;
		costs[45] = 1500;
		costs[46] = 750;
		costs[47] = -1;
		
		costs[48] = 5250;
		costs[49] = 5000;
		costs[50] = 5050;
		costs[51] = 4850;
		costs[52] = 4750;
		costs[53] = 5000;
		costs[54] = 3000;
		costs[55] = 3000;
		costs[56] = 3000;
		costs[57] = -1;
		
		costs[58] = 1500;
		costs[59] = 750;
		costs[60] = 1000;
		costs[61] = 500;
		costs[62] = 2000;
		costs[63] = 2000;
		costs[64] = 3000;
		costs[65] = 1500;
		costs[66] = -1;
		
		costs[67] = 7750;
		costs[68] = 7500;
		costs[69] = 7550;
		costs[70] = 7350;
		costs[71] = 7250;
		costs[72] = 6000;
		costs[73] = 3500;
		costs[74] = 3500;
		costs[75] = 3500;
		costs[76] = -1;
		
		costs[85] = -1;
		
	}
	/**
	 * Animation counter running from 0 to 45; the glow and flame frames are drawn only while it is
	 * below 30.
	 */
	int upFlameIndex = 0;
	
	/**
	 * Buttons 0-7 map to slots 1-8 and buttons 8-16 map to slots 10-18, skipping separator slot 9.
	 */
	Button[] _skills = new Button[17];
	float _skillButtonSize;
	
	/**
	 * Set when closing starts; step then only slides the window out and ignores all buttons.
	 */
	boolean _remove;
	/**
	 * One-shot signal raised together with _remove and cleared by beginRemoved.
	 */
	boolean _beginRemove;
	/**
	 * Becomes true once the slide-out reaches -SCR_H / 2.
	 */
	boolean _closed;
	
	float _buttonsDeltaX;
	
	float _buttonsLine0X;
	float _buttonsLine1X;
	float _buttonsLine2X;
	float _buttonsLine0Y;
	float _buttonsLine1Y;
	float _buttonsLine2Y;
	
	
	/**
	 * Index into _skills of the selected button; its slot is _currentSkill + 1 below 8 and
	 * _currentSkill + 2 from 8 up.
	 */
	int _currentSkill;
	
	Button _closeButton;
	Button _buyButton;
	
	public UpgradeWindow()
	{
		multifire = TextDepot.instance().string(TextDepot.TEXT_WEAPONS_MULTIFIRE);
		for (int i = 0; i < 95; i++) {
			upgradeStrings[i] = TextDepot.instance().string(TextDepot.TEXT_WEAPON_0_LEVEL_1 + i);
		}
		// Buttons are twice as large on iPad, and the row origins below are scaled to match.
		if (iPadBuild)
			_skillButtonSize = 88;
		else
			_skillButtonSize = 44;
		_remove = false;
		_beginRemove = false;
		_closed = false;
		if (iPadBuild){
			_buttonsDeltaX = 6;
			
			// Integer division applies here: 744/2 = 372 and 198/2 + 100 = 199.
			_buttonsLine0X = 744 / 2;
			_buttonsLine1X = 648 / 2;
			_buttonsLine2X = 368 / 2;
			_buttonsLine0Y = 198 / 2 + 100;
			_buttonsLine1Y = 307;
			_buttonsLine2Y = 415;
		}
		else{
			_buttonsDeltaX = 1;
			_buttonsLine0X = 174;
			_buttonsLine1X = 148 + 2;
			_buttonsLine2X = 82;
			_buttonsLine0Y = 85;
			_buttonsLine1Y = 130;
			_buttonsLine2Y = 175;
		}
		
		setTextureId(824);
		
		_currentSkill = 0;
		
		_closeButton = new Button();
		_closeButton.setTextureId(29);
		_closeButton.setText(TextDepot.instance().string(TextDepot.TEXT_RETURN));
		_closeButton.setTexturePressedId(39);
		if (iPadBuild){
			_closeButton.setSize(sizeFromInts(444, 102));
			_closeButton.setPosition(CGPointMake( 570 / 2, 658));
		}
		else{
			_closeButton.setSize(sizeFromInts(214, 52));
			_closeButton.setPosition(CGPointMake(254 / 2, 278));
		}
		
		_buyButton = new Button();
		_buyButton.setTextureId(29);
		_buyButton.setTextureDisabledId(30);
		_buyButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUY));
		_buyButton.setTexturePressedId(39);
		if (iPadBuild){
			_buyButton.setSize(sizeFromInts(444, 102));
			_buyButton.setPosition(CGPointMake(740, 658));
		}
		else{
			_buyButton.setSize(sizeFromInts(214, 52));
			_buyButton.setPosition(CGPointMake(353, 278));
		}

		// Each row starts at its line X and steps by size plus gap. On phone, button 3 lands at 82
		// + 45*3 = 217 on y 175, and button 9 lands at 150 + 45*(9-8) = 195 on y 130.
		for (int i = 0; i < _skills.length; ++i){
			_skills[i] = new Button();
			
			if (i < 8){
				// The texture is 67 + slot for both branches. The enabled icon for the same slot
				// is 19 ids higher (86 + slot), as set in setToolBar and step.
				_skills[i].setTextureId(67 + i + 1);
				_skills[i].setPosition(CGPointMake(_buttonsLine2X + (_skillButtonSize + _buttonsDeltaX) * i, _buttonsLine2Y));
			}
			else if (i < 13){
				_skills[i].setTextureId(67 + i + 2);
				_skills[i].setPosition(CGPointMake(_buttonsLine1X + (_skillButtonSize + _buttonsDeltaX) * (i-8), _buttonsLine1Y));
			}
			else{
				_skills[i].setTextureId(67 + i + 2);
				_skills[i].setPosition(CGPointMake(_buttonsLine0X + (_skillButtonSize + _buttonsDeltaX) * (i-13), _buttonsLine0Y));
			}
			
			_skills[i].setSize(CGSizeMake(_skillButtonSize, _skillButtonSize));
		}
	}
	
	/**
	 * Truncates float sizes to int before building the size.
	 */
	private CGSize CGSizeMake(float w, float h)
	{
		return CGSize.CGSizeMake((int)w, (int)h);
	}
	
	private CGPoint CGPointMake(float x, float y)
	{
		return CGPoint.CGPointMake(x, y);
	}
	
	/**
	 * Levels 0 and 1 both give an empty string, so a numeral appears only from level 2 up.
	 */
	public String getRomanNumber(int level){
		String s;
		switch (level){
		case 1:
			s = "";
			break;
		case 2:
			s = "II";
			break;
		case 3:
			s = "III";
			break;
		case 4:
			s = "IV";
			break;
		default:
			s = "";
		}
		return s;
	}

	/**
	 * Dragging is ignored; the buttons react only to touch begin and touch end.
	 */
	public void handleTouchMoved(float x, float y, int hash)
	{
		
	}

	public void handleTouchEnd(float x, float y, int hash)
	{
		// Passes the touch end to both action buttons and all 17 skill buttons; step polls
		// wasClicked on each of them afterwards.
		_closeButton.handleTouchEnd(x, y, hash);
		_buyButton.handleTouchEnd(x, y, hash);
		for (int i = 0; i < _skills.length; ++i)
			_skills[i].handleTouchEnd(x, y, hash);		

	}

	public void handleTouchBegin(float x, float y, int hash)
	{
		_closeButton.handleTouchBegin(x, y, hash);
		_buyButton.handleTouchBegin(x, y, hash);
		for (int i = 0; i < _skills.length; ++i)
			_skills[i].handleTouchBegin(x, y, hash);

	}
	
	/**
	 * Lets a caller press close without a touch. The slide-out itself starts in step when the
	 * close button reports wasClicked.
	 */
	public void closeButtonClick()
	{
		_closeButton.click();
	}	
	
	/**
	 * Returns true only once after close is pressed, because it clears the flag, so the caller
	 * reacts a single time.
	 */
	public boolean beginRemoved()
	{
		if (_beginRemove)
		{
			_beginRemove = false;
			return true;
		}
		return false;
	}
	
	public int money()
	{
		return _money;
	}
	
	public boolean closed()
	{
		return _closed;
	}
	
	public void setToolBar(ToolBar toolBar)
	{
		_toolBar = toolBar;		
		
		// i runs from 0 to 17 and checks slot i+1. Below 8, button i owns slot i+1; from 9 up,
		// button i-1 owns it (for example, i=14 checks castle slot 15 on button 13). Enabled slots
		// get texture 86 + slot.
		for (int i = 0; i < _skills.length + 1; ++i)
		{
			if (_toolBar.enabledButton(i + 1))
			{
				if (i < 8){
					_skills[i].setTextureId(86 + i + 1);
					_skills[i].setSize(CGSizeMake(_skillButtonSize, _skillButtonSize));
				}
				else{
					_skills[i - 1].setTextureId(86 + i + 1);
					_skills[i - 1].setSize(CGSizeMake(_skillButtonSize, _skillButtonSize));
				}
			}
		}
		
		// Sets the buy state for the selected button without checking prerequisites. At start,
		// _currentSkill 0 is slot 1 at level 0, so costs[1]=0 disables Buy.
		int skill = _currentSkill + (_currentSkill > 7 ? 2 : 1);
		int offset = _toolBar.upgradeLevelButton(skill) * 19;
		if (costs[skill + offset] > 0 && costs[skill + _toolBar.upgradeLevelButton(skill) * 19] <= _money)
			_buyButton.setEnabled(true);
		else
			_buyButton.setEnabled(false);
	}
	
	@Override
	public void step(int currentStep)
	{
		// Advances the flame counter on even steps only, and wraps it to 0 once it passes 45.
		if (currentStep % 2 == 0){
		++upFlameIndex;
		}
		if (upFlameIndex > 45)
			upFlameIndex = 0;
		
		
		if (!_remove)
		{
			// Slides in by 40 per step toward SCR_H / 2 and snaps to it when within 40, so the
			// window never overshoots.
			if (_y < SCR_H / 2)
			{
				if (_y > SCR_H / 2 - 40)
					_y = SCR_H / 2;
				else
					_y += 40;
			}
			else
				_y = SCR_H / 2;
						
			// Buttons are stepped before wasClicked is polled below.
			for (int i = 0; i < _skills.length; ++i)
				_skills[i].step(currentStep);
			
			_closeButton.step(currentStep);
			_buyButton.step(currentStep);
			
			for (int i = 0; i < _skills.length; ++i)
			{
				if (_skills[i].wasClicked())
				{
					_currentSkill = i;
					
					boolean cantPurchase;
					// offset is the slot of the clicked button. Slot 5 needs slots 3 and 4 bought,
					// and slots 16, 17 and 18 need castle slot 15 at levels 3, 4 and 2.
					int offset = _currentSkill + (_currentSkill > 7 ? 2 : 1);
					// Multi-Fire Arrow needs Fire Arrow and Multi-Arrow bought first
					if ((offset == 5 && _toolBar.upgradeLevelButton(4) < 1 
							|| offset == 5 && _toolBar.upgradeLevelButton(3) < 1) 
							// castle level needed: hot oil 3, archer tower 4, stockade 2
							|| offset == 16 && _toolBar.upgradeLevelButton(15) < 3
							|| offset == 17 && _toolBar.upgradeLevelButton(15) < 4
							|| offset == 18 && _toolBar.upgradeLevelButton(15) < 2)
					{
						cantPurchase = true;
					}
					else{
						cantPurchase = false;
					}
					// The price is costs[slot + 19 * level]. Buy is enabled only when the price is
					// positive, affordable and no requirement is unmet. For example, button 9
					// (slot 11) at level 0 costs 1750, so 2000 gold enables Buy.
					if (costs[_currentSkill + (_currentSkill > 7 ? 2 : 1) + _toolBar.upgradeLevelButton(_currentSkill + (_currentSkill > 7 ? 2 : 1)) * 19] > 0 && 
						costs[_currentSkill + (_currentSkill > 7 ? 2 : 1) + _toolBar.upgradeLevelButton(_currentSkill + (_currentSkill > 7 ? 2 : 1)) * 19] <= _money && !cantPurchase)
						_buyButton.setEnabled(true);
					else{
						_buyButton.setEnabled(false);
						
						// Reaching here with a positive price and no unmet requirement means the
						// player lacks the gold.
						if (costs[_currentSkill + (_currentSkill > 7 ? 2 : 1) + _toolBar.upgradeLevelButton(_currentSkill + 
								(_currentSkill > 7 ? 2 : 1)) * 19] > 0 && !cantPurchase)
							SoundDepot.instance().playSound(SoundDepot.SOUND_NO_RESOURCES1 + Rand.rand() % 2, CGPointMake(240, 160));	// not enough gold
						if (cantPurchase){
							if (offset == 5)
								SoundDepot.instance().playSound(SoundDepot.SOUND_CANNOTBUILD + Rand.rand() % 2, CGPointMake(240, 160));	// requirement not met
							else
								SoundDepot.instance().playSound(SoundDepot.SOUND_CANNOTBUILD + Rand.rand() % 2, CGPointMake(240, 160));	// requirement not met
						}
						
					}
				}
			}

			// Starts the slide-out; the next steps only take the else branch below.
			if (_closeButton.wasClicked())
			{
				_remove = true;
				_beginRemove = true;
			}
			
			if (_buyButton.wasClicked())
			{
				
				// Order matters: the price is read at the current level before the level is
				// raised, and the new level's price then decides the buy state. For example, with
				// 1200 gold Fire Arrow at level 0 costs 1000; the level becomes 1, and
				// costs[22]=500 exceeds the remaining 200, so Buy is disabled.
				int offset = _currentSkill + (_currentSkill > 7 ? 2 : 1);
				
				// Marks the slot owned, which makes draw add 19 to the large icon id.
				_toolBar.setEnabledButton(offset, true);	

				_money -= costs[_currentSkill + (_currentSkill > 7 ? 2 : 1) + _toolBar.upgradeLevelButton(_currentSkill + (_currentSkill > 7 ? 2 : 1)) * 19];
				
				_toolBar.setUpgradeLevelButton(offset, _toolBar.upgradeLevelButton(offset) + 1);
				
				
				if (costs[offset + _toolBar.upgradeLevelButton(offset) * 19] > 0 && 	/*价格大于0        	  	    	金钱大于价格*/
					costs[offset + _toolBar.upgradeLevelButton(offset) * 19] <= _money)
					_buyButton.setEnabled(true);
				else
					_buyButton.setEnabled(false);
				
				{
					// Switches the bought button to its enabled icon, 86 + slot.
					if (_currentSkill < 8){
						_skills[_currentSkill].setTextureId(86 + _currentSkill + 1);
					}
					else{
						_skills[_currentSkill].setTextureId(86 + _currentSkill + 2);
					}
					// Reapplies enabled icons to buttons 14-16 (slots 16-18) for each one the
					// toolbar reports enabled.
					for (int i = 15; i < _skills.length + 1; ++i)
					{
						if (_toolBar.enabledButton(i + 1))
						{
							_skills[i - 1].setTextureId(86 + i + 1);
							_skills[i - 1].setSize(CGSizeMake(_skillButtonSize, _skillButtonSize));
						}
					}
					_skills[_currentSkill].setSize(CGSizeMake(_skillButtonSize, _skillButtonSize));
				}
				SoundDepot.instance().playSound(SoundDepot.SOUND_BUYING1 + Rand.rand() % 2, CGPointMake(240, 160));
			}
		}
		else
		{
			// Slides out by 40 per step, then clamps to -SCR_H / 2 and reports closed.
			if (_y > -SCR_H / 2)
				_y -= 40;
			else
			{
				_y = -SCR_H / 2;
				_closed = true;
			}
		}
		
		
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// Backdrop alpha follows the position and is clamped to 0..200: _y=160 gives 200, _y=0
		// gives 100, and _y=-160 gives 0.
		int alpha = (int)(((_y + 160) * 200) / 320);
		if (alpha > 200)
			alpha = 200;
		if (alpha < 0)
			alpha = 0;
		DrawUtils.getInstance().drawRect(gl, CGRectMake(0, 0, SCR_W, SCR_H), alpha);
		
		gl.glPushMatrix();
			// The offset is 0 when _y equals SCR_H / 2; everything up to glPopMatrix moves with
			// the window.
			gl.glTranslatef(0, _y - SCR_H / 2, 0);
		
		TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _textureId, makeRect(0, 0, SCR_W, SCR_H), 1);
					
		if (iPadBuild){
			FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_BIGGEST.id())
				.drawText(gl, TextDepot.instance().string(TextDepot.TEXT_BUTTON_UPGRADES), 
						CGPointMake(1024 / 2, 120 / 2), 900, 
						Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(), 
						Font.FontAnchor.HCENTER.value());
		}
		else{
			FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_BIGGEST.id())
				.drawText(gl, TextDepot.instance().string(TextDepot.TEXT_BUTTON_UPGRADES), 
						CGPointMake(SCR_W / 2, 40 / 2), 900, 
						Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(), 
						Font.FontAnchor.HCENTER.value());
		}
	
	// Per button, draws frame 54 for the selection or 42 otherwise, then the icon, then the level
	// numeral near the icon's corner.
	for (int i = 0; i < _skills.length; ++i)
		{
			if (i == _currentSkill)
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 54, _skills[i].rect(), 1);
			else
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 42, _skills[i].rect(), 1);
			_skills[i].draw(gl);
			
			int offset = i + (i > 7 ? 2 : 1);
			
			if (iPadBuild)
			FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id())
				.drawText(gl, getRomanNumber(_toolBar.upgradeLevelButton(offset)), 
						CGPointMake(_skills[i].posX() + 24, _skills[i].posY() + 20), 400, 
						Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(), 
						Font.FontAnchor.HCENTER.value());
			else
				FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())
					.drawText(gl, getRomanNumber(_toolBar.upgradeLevelButton(offset)), 
							CGPointMake(_skills[i].posX() + 15, _skills[i].posY() + 10), 400, 
							Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(), 
							Font.FontAnchor.HCENTER.value());
		}
		
		// Pulses between 0.8 and about 1.05: the term (15 - |upFlameIndex - 15|) / 15 rises from 0
		// at index 0 to 1 at index 15 and falls back to 0 at 30, and Rand adds a small jitter.
		float bodyAlpha = 0.8f;
		if (upFlameIndex < 30){
			bodyAlpha = (float)(bodyAlpha + 0.25 * ((15 - Math.abs(upFlameIndex - 15)) / 15.0 + (Rand.rand()%7-3)/45.0));
			// The glow under the large icon uses the same triangle curve with a stronger jitter
			// (divided by 25).
			if (iPadBuild)
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 447, makeRect(448, 522, 128, 128), 
						(float)((15 - Math.abs(upFlameIndex - 15)) / 15.0 + (Rand.rand()%7-3)/25.0));
			else
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 447, makeRect(216, 217, 48, 48), 
						(float)((15 - Math.abs(upFlameIndex - 15)) / 15.0 + (Rand.rand()%7-3)/25.0));
		}
		_closeButton.draw(gl);		
		_buyButton.draw(gl);
		// Draws the selected upgrade's large icon and description.
		if (_currentSkill >= 0)
		{
			if (iPadBuild){
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 42, makeRect(140, 492, 96, 96), 1);
				// The icon id is 67 + slot, plus 19 when the toolbar has that slot enabled,
				// matching the enabled texture 86 + slot.
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _currentSkill + 67 + (_currentSkill > 7 ? 2 : 1) + (_toolBar.enabledButton(_currentSkill + (_currentSkill > 7 ? 2 : 1)) ? 19 : 0), 
						makeRect(140, 492, 96, 96), bodyAlpha);
			}
			else{
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 42, makeRect(33, 206, 44, 44), 1);
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _currentSkill + 67 + (_currentSkill > 7 ? 2 : 1) + (_toolBar.enabledButton(_currentSkill + (_currentSkill > 7 ? 2 : 1)) ? 19 : 0), 
					makeRect(33, 206, 44, 44), bodyAlpha);
			}
			
			// toolIndex is the first index of the current level's 19-entry block in costs and
			// upgradeStrings.
			int toolIndex = 19 * _toolBar.upgradeLevelButton((_currentSkill > 7 ? 2 : 1) + _currentSkill);
			// Uses the same Multi-Fire Arrow prerequisite check as step, so the explanation shows
			// exactly when buying is refused.
			if (_currentSkill + (_currentSkill > 7 ? 2 : 1) == 5 && (_toolBar.upgradeLevelButton(4) < 1 || _toolBar.upgradeLevelButton(3) < 1))
			{
				if (iPadBuild){
					FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())
						.drawText(gl, multifire, 
								CGPointMake(250, 485), 640, 
								Font.FontAnchor.TOP.value() | Font.FontAnchor.LEFT.value(), 
								Font.FontAnchor.LEFT.value(), bodyAlpha);
				}
				else
				{
					FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL_OLD_WHITE.id())
					.drawText(gl, multifire, 
							CGPointMake(80, 206), 360, 
							Font.FontAnchor.TOP.value() | Font.FontAnchor.LEFT.value(), 
							Font.FontAnchor.LEFT.value(), bodyAlpha);
				}
			}
			else{
					if (iPadBuild){
						// String.replace substitutes every "%d" with the price. For example, Fire
						// Arrow at level 1 reads index 3 + 19 = 22 and shows 500.
						FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())
						.drawText(gl, upgradeStrings[(_currentSkill > 7 ? 2 : 1) + _currentSkill + toolIndex].replace("%d", costs[(_currentSkill > 7 ? 2 : 1) + _currentSkill + toolIndex] + ""), 
								CGPointMake(250, 485), 360, 
								Font.FontAnchor.TOP.value() | Font.FontAnchor.LEFT.value(), 
								Font.FontAnchor.LEFT.value(), bodyAlpha);
					}
					else{
						FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id())
						.drawText(gl, upgradeStrings[(_currentSkill > 7 ? 2 : 1) + _currentSkill + toolIndex].replace("%d", costs[(_currentSkill > 7 ? 2 : 1) + _currentSkill + toolIndex] + ""), 
								CGPointMake(80, 206), 360, 
								Font.FontAnchor.TOP.value() | Font.FontAnchor.LEFT.value(), 
								Font.FontAnchor.LEFT.value(), bodyAlpha);
					}
			}
		}
		
		// Flame frames 784 + upFlameIndex for indices 0-29 are drawn after the text, so they
		// appear on top of it.
		if (upFlameIndex < 30){
			if (iPadBuild){
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + upFlameIndex, makeRect(464, 531, 96, 96), 1);
				
			}
			
			else
				TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + upFlameIndex, makeRect(208, 200, 64, 64), 1);
		}
		// Money
		if (iPadBuild){
		// The gold total is drawn inside the pushed matrix, so it slides with the window.
		FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id())
		.drawText(gl, "" + _money, 
				CGPointMake(542, 98), 400, 
				Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value(), 
				Font.FontAnchor.HCENTER.value());
		}
		else{
			FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id())
			.drawText(gl, "" + _money, 
					CGPointMake(250, 34), 400, 
					Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value(), 
					Font.FontAnchor.HCENTER.value());
		}
		
		// Pops the matrix pushed after the backdrop so the translation does not leak into later
		// drawing.
		gl.glPopMatrix();
	}

	private CGRect CGRectMake(int x, int y, int w, int h)
	{
		CGRect r = new CGRect(x, y, w, h);
		
		return r;
	}
	
	private CGSize sizeFromInts(int w, int h)
	{
		CGSize s = CGSize.CGSizeMake(w, h);
		
		return s;
	}
}
