/*
 * Runs the bottom bar of 16 slots: weapon slots 1–8 that set the active weapon type, and unit
 * slots 10–14 that spawn one friendly Warrior each. step() fills every slot's recharge timer
 * toward 100, stores up to three ready units per unit slot, and grows or shrinks the magnification
 * while a touch is held. The touch handlers and keyDown pick the slot under the finger, and
 * handleTouchEnd commits it. The caller collects the spawned unit once through warrior(). draw()
 * reads the same shared state to lay out either the flat strip or the magnified strip, and
 * readFromRMS/saveToRMS persist it under keys suffixed with _saveID.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class ToolBar extends Drawable
{
    public static final int PROGRESS_HEIGHT = 5;
    /**
     * Length, in steps, of the bounce shown on the last chosen slot; step() counts
     * _selectedWeaponTypeAnimationIndex down from this value to 0.
     */
    public static final int SELECT_ANIMATION_LENGTH = 48;
    public static final int TOOL_BAR_BUTTONS = 16;
    /**
     * Peak extra pixels added to the touched button; _maxK moves toward it by MAX_K/6 per step.
     */
    private static final float MAX_K = 48.0f;
    /**
     * Per-step timer increase for each slot outside cheat mode. For example, slot 1 adds 3.5 per
     * step and reaches 100 on the 29th step (3.5 × 29 = 101.5, clamped to 100). Slots 0 and 9
     * never charge.
     */
    private static final float[] toolButtonsSpeeds = new float[]{0, 3.5f, 0.35f, 0.35f, 0.35f, 0.045f, 0.111f, 0.03f, 0.055f, 0, 0.035f, 0.1f, 0.055f, 0.065f, 0.111f, 1};
    /**
     * Base per-step increase in cheat mode; step() multiplies it by 80 for slots 0–7 and by 4 for
     * the rest.
     */
    private static final float[] toolButtonsSpeedsQ = new float[]{0, 1, 0.15f, 0.15f, 0.15f, 0.05f, 0.03f, 0.03f, 0.055f, 0, 0.035f, 0.1f, 0.055f, 0.065f, 0.111f, 1};
    int _animIndex;
    int _currentGameMode;
    int _currentLevel;
    /**
     * Slot committed by the last touch end; it drives the bounce and the selected look while the
     * animation runs.
     */
    int _lastButtonSelected;
    Warrior _warrior;
    float _toolBarHeight;
    /**
     * Hash of the touch that owns the bar; 0 means no touch owns it, so handleTouchBegin accepts
     * any hash.
     */
    int _touchHash;
    /**
     * Touch x relative to _x, kept for placing the magnified strip.
     */
    float _touchX;
    toolButton[] _toolButtons = new toolButton[TOOL_BAR_BUTTONS];
    boolean[] _toolEnabledButtons = new boolean[TOOL_BAR_BUTTONS];
    /**
     * Recharge progress per slot, from 0 to 100; a unit spawn or weapon action needs a value above
     * 99 unless a stored unit exists.
     */
    float[] _toolButtonsTimeouts = new float[TOOL_BAR_BUTTONS];
    int[] _upgradeLevelButtons = new int[TOOL_BAR_BUTTONS];
    /**
     * Castle upgrade levels for the pseudo slots 15 and up (index i - 15); entry 0 is kept at 1 or
     * more.
     */
    int[] _upgradeLevelCastleButtons = new int[10];
    private String[] keys = {"", "1", "2", "3", "4", "5", "6", "7", "8", "", "Q", "W", "E", "R", "T", "Y"};
    private float FRAME_WIDTH = 34.0f;
    private float IMAGE_WIDTH = 32.0f;
    /**
     * Slot that shows the no-money label, and the steps left to show it; setTimeoutForWarrior sets
     * both.
     */
    int _noMoneyIndex;
    int _noMoneyTime;
    int _weaponType;
    int _selectedButton;
    /**
     * Weapon type seen on the previous step, so step() can play the switch sound once per change.
     */
    int _selectedButtonOld;
    /**
     * Finger offset inside its slot, from 0 to FRAME_WIDTH - 1, taken from the integer part of rx.
     */
    float _leftDelta;
    int _selectedWeaponTypeAnimationIndex;
    /**
     * Current magnification in pixels. It rests at 1, climbs 1, 9, … 49 while touching, then falls
     * back to 1.
     */
    float _maxK;
    boolean _touchEnded;
    int _upgradeLevelArcher;
    int _upgradeLevelCatapult;
    int _upgradeLevelRiders;
    int _upgradeLevelAxemen;
    int _upgradeLevelSwordsmen;
    /**
     * Ready units stored per unit slot, at most 3 from recharging; a spawn uses one before it uses
     * the timer.
     */
    int[] _warriorsCount = new int[TOOL_BAR_BUTTONS];
    public ToolBar()
    {
        // A negative origin leaves slot 0 hanging off the left edge, so slot 1 starts near x = 3
        // on phones (-32 + 34 + 1).
        _x = -32;
        if (iPadBuild) {
            FRAME_WIDTH = 72;
            IMAGE_WIDTH = 64;
            _x = -64;
        } else {
            // Only the icon size is scaled on phones; FRAME_WIDTH stays 34, so slot spacing does
            // not change with the ratio.
            IMAGE_WIDTH *= GameView.getIPhoneScreenRatio();
        }

        _noMoneyIndex = -1;
        _noMoneyTime = 0;
        _weaponType = 1;
        _selectedButton = -1;
        _selectedButtonOld = -1;
        if (iPadBuild) {
            setSize(new CGSize(SCR_W, 100));
        } else {
            setSize(new CGSize(SCR_W, 50));
        }
        _leftDelta = 0;
        _selectedWeaponTypeAnimationIndex = 0;
        _maxK = 1;
        _touchEnded = true;

        for (int i = 0; i < TOOL_BAR_BUTTONS; i++) {
            _toolButtonsTimeouts[i] = 0;
            _toolEnabledButtons[i] = false;
            _warriorsCount[i] = 0;
        }
        // Only weapon slot 1 starts unlocked, at upgrade level 1.
        _toolEnabledButtons[1] = true;
        _upgradeLevelButtons[1] = 1;
        for (int i = 0; i < 10; i++) {
            _upgradeLevelCastleButtons[i] = 0;
        }
        // Castle level 0 starts at 1; enabledButton(15) therefore reports true from the start.
        _upgradeLevelCastleButtons[0] = 1;
        _upgradeLevelArcher = 0;
        _upgradeLevelCatapult = 0;
        _upgradeLevelRiders = 0;
        _upgradeLevelAxemen = 0;
        _upgradeLevelSwordsmen = 0;
    }

    /**
     * Draws one slot into srcRect: a frame picked from the recharge timer, the icon (normal or
     * selected), the fading no-money label and the stored-unit count. Slots 0, 9 and 15 draw
     * nothing. The method changes srcRect itself in lefty mode.
     */
    public void drawButton(GL10 gl, CGRect srcRect, int i, float alpha, boolean selected)
    {
        // Lefty mode mirrors the quad by moving x to the right edge and negating the width.
        if (GameField.isLeftyMode()) {
            srcRect.x += srcRect.width;
            srcRect.width = -srcRect.width;
        }
        if (i != 0 && i != 15 && i != 9) {
            if ((i < _toolEnabledButtons.length) && (_toolEnabledButtons[i]) ) {
                // Maps the 0–100 timer to 13 frame steps: a timer of 50 gives 6, so frame 48 is
                // drawn. On levels 0, 5 and 10 a nonzero step is moved by 12 (50 gives frame 60).
                int button_timeout = (int) (12 * _toolButtonsTimeouts[i] / 100f);
                if (((_currentLevel == 0) || (_currentLevel == 5) || (_currentLevel == 10)) && (button_timeout != 0)) {
                    button_timeout += 12;
                }
                TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 42 + button_timeout, srcRect, alpha);
                if (!selected) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 67 + i, srcRect, alpha);
                } else {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 86 + i, srcRect, alpha);
                }
                // The label is laid out in a space scaled so that one unit equals one sixty-fourth
                // of the button height, then enlarged 1.5×. Its alpha is _noMoneyTime/30, which
                // stays above 1 for the first 15 of its 45 steps and then fades.
                if (_noMoneyTime > 0) {
                    gl.glPushMatrix();
                    gl.glTranslatef(srcRect.x + srcRect.width / 2, srcRect.y + srcRect.height / 2 - 0.5f, 0);
                    gl.glScalef(srcRect.height / 64.0f, srcRect.height / 64.0f, 1);
                    if (_noMoneyTime > 0) {
                        gl.glPushMatrix();
                        gl.glScalef(1.5f, 1.5f, 1);
                        if (i == _noMoneyIndex) {
                            if (GameField.isLeftyMode()) {
                                gl.glPushMatrix();
                                gl.glRotatef(180, 0, 1, 0);
                                // Rotating 180° about Y negates x, so the +16 offset for slot 14
                                // here lands on the same screen side as the -16 used in the
                                // unrotated branch.
                                FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id()).drawText(gl, TextDepot.instance().string(TextDepot.TEXT_NO_MONEY), new CGPoint(i == 14 ? 16 : 0, -35), 400,
                                Font.FontAnchor.HCENTER.value() | Font.FontAnchor.BOTTOM.value(),
                                Font.FontAnchor.HCENTER.value(),
                                (float) _noMoneyTime / 30.0f
                                );
                                gl.glPopMatrix();
                            } else {
                                FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id()).drawText(gl, TextDepot.instance().string(TextDepot.TEXT_NO_MONEY), new CGPoint(i == 14 ? -16 : 0, -35), 400,
                                Font.FontAnchor.HCENTER.value() | Font.FontAnchor.BOTTOM.value(),
                                Font.FontAnchor.HCENTER.value(),
                                (float) _noMoneyTime / 30.0f);


                            }
                        }
                        gl.glPopMatrix();
                    }

                    gl.glPopMatrix();
                }
                // The stored-unit count is drawn at a corner offset, in a space scaled to twice
                // the button height over 64 (over 128 on iPad builds).
                if (_warriorsCount[i] > 0) {
                    gl.glPushMatrix();
                    gl.glTranslatef(srcRect.x + srcRect.width / 2, srcRect.y + srcRect.height / 2, 0);
                    if (iPadBuild) {
                        gl.glScalef(srcRect.height * 2 / 128.f, srcRect.height * 2 / 128.f, 1);
                    } else {
                        gl.glScalef(srcRect.height * 2 / 64.f, srcRect.height * 2 / 64.f, 1);
                    }
                    // This counters the mirrored quad, as for the label above.
                    if (GameField.isLeftyMode()) {
                        gl.glRotatef(180, 0, 1, 0);
                    }
                    if (iPadBuild) {
                        FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id()).drawText(gl, String.format("%d", _warriorsCount[i]), new CGPoint(26, 12), 400,
                                Font.FontAnchor.HCENTER.value() | Font.FontAnchor.BOTTOM.value()
                                , Font.FontAnchor.HCENTER.value(), 1.0f
                        );
                    } else {
                        FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALL.id()).drawText(gl, String.format("%d", _warriorsCount[i]), new CGPoint(14, 7), 400,
                                Font.FontAnchor.HCENTER.value() | Font.FontAnchor.BOTTOM.value()
                                , Font.FontAnchor.HCENTER.value(), 1.0f
                        );
                    }
                    gl.glPopMatrix();
                }


            } else {
                // Locked slots show the empty frame and the icon at 35% alpha, with no timer or
                // count.
                TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 42, srcRect, 0.35f);
                TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 67 + i, srcRect, 0.35f);
            }
        }
    }

    /**
     * Two layouts. With no touch selection, the slots sit at fixed FRAME_WIDTH spacing. Otherwise,
     * the touched slot grows by k, and each neighbour shrinks by deltaK per slot outward until it
     * reaches normal size.
     */
    @Override
    public void draw(GL10 gl)
    {
        if (_selectedButton == -1) {
            for ( int i = 0 ; i < TOOL_BAR_BUTTONS; i++) {
                // Slot 1 lands at -32 + 34 + 1 = 3 on phones and at -64 + 72 + 1 = 9 on iPad
                // builds.
                float x = _x + i * FRAME_WIDTH + 1;
                // Bounce for the last chosen slot: with LENGTH/6 = 8, the offset is 8 - |idx%16 -
                // 8|. It rises from 0 to 8 and back every 16 steps, so the 48-step animation
                // bounces three times.
                float y = _y - PROGRESS_HEIGHT - FRAME_WIDTH - (i == _lastButtonSelected ? SELECT_ANIMATION_LENGTH / 6 - Math.abs(_selectedWeaponTypeAnimationIndex % 16 - SELECT_ANIMATION_LENGTH / 6) : 0);
                float w = IMAGE_WIDTH;
                float h = IMAGE_WIDTH;
                // A slot looks selected when it is the active weapon, or when it is the last
                // chosen slot and the bounce is still running.
                drawButton(gl,  new CGRect(x, y, w, h ), i, 1.0f, i == _weaponType || (i == _lastButtonSelected && _selectedWeaponTypeAnimationIndex > 0));
            }
        } else {
            // magnified strip around the touched button, growing with _maxK
            float delta_center = deltaK() * (_leftDelta - FRAME_WIDTH / 2) / FRAME_WIDTH;
            // delta_center lies within about ±deltaK/2 and is 0 when the finger is at the slot's
            // middle. At full _maxK = 49 with leftDelta = 17: deltaK ≈ 16.3, delta_center ≈ 0.24
            // and k ≈ 48.8.
            float k = _maxK - Math.abs(delta_center);
            // The argument runs from -π to π across the slot, so this small sideways shift (at
            // most deltaK/16) is 0 at the centre and at both edges.
            float comp = (float)(deltaK() * Math.sin(delta_center * Math.PI / deltaK() * 2) / 16.0);
            // Scaling leftDelta by (FRAME_WIDTH + k)/FRAME_WIDTH keeps the finger at the same
            // relative spot inside the enlarged button.
            float xx = _x + _touchX - _leftDelta * (FRAME_WIDTH + k) / FRAME_WIDTH + comp;

            drawButton(gl, new CGRect(xx, _y - PROGRESS_HEIGHT - FRAME_WIDTH - k, IMAGE_WIDTH + k, IMAGE_WIDTH + k), _selectedButton, 1.0f, true);
            xx += FRAME_WIDTH + k;
            // The first right-hand neighbour loses deltaK - 2·delta_center when the finger is
            // right of centre and only deltaK otherwise, so the neighbour nearer the finger stays
            // larger.
            k -= deltaK() - delta_center - Math.abs(delta_center);
            int i = _selectedButton + 1;

            while (i < TOOL_BAR_BUTTONS) {
                drawButton(gl, new CGRect(xx, _y - PROGRESS_HEIGHT - FRAME_WIDTH - k, IMAGE_WIDTH + k, IMAGE_WIDTH + k), i, 1.0f, false);
                xx += FRAME_WIDTH + k;
                // The right-hand loop moves xx by the width of the button just drawn, then shrinks
                // k; the clamp keeps far slots at normal size and stops them from inverting.
                k -= deltaK();
                if (k < 0) {
                    k = 0;
                }
                i++;
            }

            // k and xx are rebuilt from the touched button because the right-hand loop consumed
            // them.
            k = _maxK - Math.abs(delta_center);
            xx = _x + _touchX - _leftDelta * (FRAME_WIDTH + k) / FRAME_WIDTH + comp;
            // This mirrors the right-hand rule: when delta_center < 0, the first left neighbour
            // loses only deltaK - 2·|delta_center|.
            k -= deltaK() + delta_center - Math.abs(delta_center);
            // The left-hand loop steps xx back by the size of the button about to be drawn, so its
            // right edge meets the previous button's left edge.
            xx -= FRAME_WIDTH + k;
            i = _selectedButton - 1;
            while (i >= 0) {
                drawButton(gl, new CGRect(xx, _y - PROGRESS_HEIGHT  - FRAME_WIDTH - k, IMAGE_WIDTH + k, IMAGE_WIDTH + k), i, 1.0f, false);
                k -= deltaK();
                if (k < 0) {
                    k = 0;
                }
                xx -= FRAME_WIDTH + k;
                i--;
            }
        }
    }

    /**
     * Size step between neighbouring slots; at rest (_maxK = 1) it is 1/3, so the magnified layout
     * stays close to flat.
     */
    private float deltaK() {
        return _maxK / 3.f;
    }

    /**
     * Commits a touch owned by this hash. A weapon slot below 10 that is unlocked becomes
     * _weaponType. A unit slot spawns a Warrior when one is stored or its timer is above 99. At
     * most one Warrior is held until warrior() takes it.
     */
    public void handleTouchEnd(float x, float y, int hash)
    {
        if (_touchHash == hash) {
            _touchHash = 0;
            float rx = x - _x;
            // A release above the bar's top (_y - _h) only ends the touch; nothing is chosen and
            // the bounce does not start.
            if (y < _y - _h) {
                _touchEnded = true;
            } else {
                Warrior.TYPES type = null;
                if (_selectedButton >= 0 && _selectedButton < 10 && _toolEnabledButtons[_selectedButton]) {
                    _weaponType = _selectedButton;
                } else {
                    // Friendly unit per slot: catapult 10, archer 11, rider 12, heavy knight 13,
                    // knight 14. Other slots leave type null and spawn nothing because of the
                    // checks below.
                    switch (_selectedButton) {
                        case 11:
                            type = Warrior.TYPES.WARRIOR_TYPE_FRIEND_ARCHER;
                            break;
                        case 10:
                            type = Warrior.TYPES.WARRIOR_TYPE_FRIEND_CATAPULT;
                            break;
                        case 14:
                            type = Warrior.TYPES.WARRIOR_TYPE_FRIEND_KNIGHT;
                            break;
                        case 13:
                            type = Warrior.TYPES.WARRIOR_TYPE_FRIEND_HEAVY_KNIGHT;
                            break;
                        case 12:
                            type = Warrior.TYPES.WARRIOR_TYPE_FRIEND_RIDER;
                            break;
                    }
                    if (_selectedButton < TOOL_BAR_BUTTONS) {
                        if (_warrior == null) {
                            // A stored unit is used before the timer, so the timer keeps charging.
                            // With no stored unit, a full timer is spent and set back to 0.
                            if ((_toolButtonsTimeouts[_selectedButton] > 99) || (_warriorsCount[_selectedButton] > 0)) {
                                if (_toolEnabledButtons[_selectedButton]) {
                                    _warrior = new Warrior();
                                    _warrior.setType(type, 1, 0);
                                    if (_warriorsCount[_selectedButton] > 0) {
                                        _warriorsCount[_selectedButton]--;
                                    } else {
                                        resetTimeout(_selectedButton);
                                    }
                                }
                            }
                        }
                    }
                }
                // The bounce starts even when nothing was spawned or switched, for example on a
                // locked slot.
                _lastButtonSelected = _selectedButton;
                _selectedWeaponTypeAnimationIndex = SELECT_ANIMATION_LENGTH;
                _touchEnded = true;
            }
        }
    }

    /**
     * Takes ownership of the touch and selects the slot under it. A touch inside the bar always
     * takes over, even from another held touch. A touch above the bar is handled only when it
     * already owns the bar or when the bar is free, and it just marks the touch ended.
     */
    public void handleTouchBegin(float x, float y, int hash)
    {
        if ((hash == _touchHash) || (_touchHash == 0) || !(y < _y - _h)) {
            if (y < _y - _h) {
                _touchEnded = true;
            } else {
                float rx = x - _x;
                _touchHash = hash;
                _touchEnded = false;
                // With rx = 100 on phones: slot 100/34 → 2, and _leftDelta = 100 % 34 = 32.
                _selectedButton = (int)(rx / FRAME_WIDTH);
                _leftDelta = ((int)rx) % ((int) FRAME_WIDTH);
                _touchX = rx;
            }
        }
    }

    /**
     * Tracks the owning touch only. Sliding re-selects the slot under the finger, and leaving the
     * bar upward starts the shrink without dropping ownership.
     */
    public void handleTouchMoved(float x, float y, int hash)
    {
        if (_touchHash == hash) {
            float rx = x - _x;
            if (y < _y - _h) {
                _touchEnded = true;
            } else {
                _touchEnded = false;
                _selectedButton = (int)(rx / FRAME_WIDTH);
                _leftDelta = ((int)rx) % ((int)FRAME_WIDTH);
                _touchX = rx;
            }
        }
    }

    /**
     * Advances one frame. It plays the switch sound on a weapon change, ages the no-money label,
     * charges every timer, moves _maxK toward MAX_K or back to 1, and counts the bounce down.
     */
    @Override
    public void step(int step)
    {
        // _selectedButtonOld holds the weapon type from the previous step, so the sound plays once
        // per change; -1 on either side suppresses it.
        if (_weaponType != _selectedButtonOld && _selectedButtonOld != -1 && _weaponType != -1) {
            SoundDepot.instance().playSound(SoundDepot.SOUND_SWITCH, new CGPoint(_selectedButton * FRAME_WIDTH, 0));
        }
        _selectedButtonOld = _weaponType;
        if (_noMoneyTime > 0) {
            _noMoneyTime--;
        }
        for (int i = 0; i < TOOL_BAR_BUTTONS; i++) {
            float koeff = 1;
            // Upgrade levels above 1 multiply charging by 1.3, and levels above 3 by 1.8. Only
            // _upgradeLevelButtons is read here, not the per-unit levels kept for slots 10–14.
            if (_upgradeLevelButtons[i] > 1) {
                koeff += 0.3f;
            }
            if (_upgradeLevelButtons[i] > 3) {
                koeff += 0.5f;
            }
            if (_currentGameMode == Consts.DIFFICULTY.DIFF_CHEAT.value) {
                if (i <= 7) {
                    _toolButtonsTimeouts[i] += toolButtonsSpeedsQ[i] * koeff * 80;
                } else {
                    _toolButtonsTimeouts[i] += toolButtonsSpeedsQ[i] * koeff * 4;
                }
            } else {
                _toolButtonsTimeouts[i] += toolButtonsSpeeds[i] * koeff;
            }
            // Unit slots turn a full timer into a stored unit, up to 3; once 3 are stored, the
            // timer stays at 100.
            if (_toolButtonsTimeouts[i] >= 100) {
                _toolButtonsTimeouts[i] = 100;
                if ((i >= 10) && (_warriorsCount[i] < 3)) {
                    _toolButtonsTimeouts[i] = 0;
                    _warriorsCount[i]++;
                }
            }
        }
        // From 1, growing takes six steps to 49. Shrinking takes six steps back to exactly 1, and
        // the next step clears the selection, so draw() returns to the flat layout.
        if (!_touchEnded) {
            if (_maxK < MAX_K) {
                _maxK += MAX_K / 6;
            }
        } else {
            if (_maxK > 1) {
                _maxK -= MAX_K / 6;
            } else {
                _selectedButton = -1;
            }
        }
        if (_selectedWeaponTypeAnimationIndex > 0) {
            _selectedWeaponTypeAnimationIndex--;
        }
    }

    public int weaponType()
    {
        return _weaponType;
    }

    public void setWeaponType(int weaponType)
    {
        _weaponType = weaponType;
    }

    /**
     * Hands over the pending Warrior once and clears it, so each spawn is delivered a single time
     * and another can then be created.
     */
    public Warrior warrior()
    {
        Warrior ret;
        if (_warrior != null) {
            ret = _warrior;
            _warrior = null;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Sets the timer of the unit slot matching an enemy type (same slot numbers as the friendly
     * mapping). Other types fall back to slot 0. A percent above 99 also shows the no-money label
     * on that slot for 45 steps.
     */
    public void setTimeoutForWarrior(Warrior.TYPES warrior_type, int percent)
    {
        int buttonIndex = 0;
        switch (warrior_type) {
            case WARRIOR_TYPE_ENEMY_KNIGHT:
                buttonIndex = 14;
                break;
            case WARRIOR_TYPE_ENEMY_ARCHER:
                buttonIndex = 11;
                break;
            case WARRIOR_TYPE_ENEMY_RIDER:
                buttonIndex = 12;
                break;
            case WARRIOR_TYPE_ENEMY_CATAPULT:
                buttonIndex = 10;
                break;
            case WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT:
                buttonIndex = 13;
                break;
            default:
                break;
        }
        if (percent > 99) {
            _noMoneyIndex = buttonIndex;
            _noMoneyTime = 45;
        }
        _toolButtonsTimeouts[buttonIndex] = percent;
    }

    public int timeout(int i)
    {
        return (int) _toolButtonsTimeouts[i];
    }

    public void resetTimeout(int i)
    {
        _toolButtonsTimeouts[i] = 0;
    }

    /**
     * Indices 15 and above read castle levels, so they count as enabled once their level is above
     * 0.
     */
    public boolean enabledButton(int i)
    {
        boolean isEnabled;
        if (i >= 15) {
            int level = _upgradeLevelCastleButtons[i - 15];
            isEnabled = level > 0;
        } else {
            isEnabled = _toolEnabledButtons[i];
        }
        return isEnabled;
    }

    /**
     * Indices 15 and above are ignored. Unlocking a locked slot restarts its timer; a unit slot
     * also gets one stored unit, so it can be used at once.
     */
    public void setEnabledButton(int i, boolean isEnabled)
    {
        if (i < 15) {
            if (!_toolEnabledButtons[i] && isEnabled) {
                resetTimeout(i);
                if (i >= 10) {
                    _warriorsCount[i] = 1;
                } else {
                    _warriorsCount[i] = 0;
                }
            }
            _toolEnabledButtons[i] = isEnabled;
        }
    }

    public void setCurrentLevel(int i)
    {
        _currentLevel = i;
    }

    /**
     * Slots 15 and up read castle levels, slots 10–14 read their own fields, and the rest read
     * _upgradeLevelButtons.
     */
    public int upgradeLevelButton(int i)
    {
        return i >= 15 ? _upgradeLevelCastleButtons[i - 15] :
                (i == 10 ? _upgradeLevelCatapult :
                (i == 11 ? _upgradeLevelArcher :
                (i == 12 ? _upgradeLevelRiders :
                (i == 13 ? _upgradeLevelAxemen :
                (i == 14 ? _upgradeLevelSwordsmen :
                _upgradeLevelButtons[i])))));
    }

    /**
     * Levels are clamped to the range 0–4. Slot 9 is capped at 1.
     */
    public void setUpgradeLevelButton(int i, int level)
    {
        if (i >= 15) {
            if (level > 4) level = 4;
            if (level < 0) level = 0;
            _upgradeLevelCastleButtons[i - 15] = level;
            // Raising castle level 0 unlocks other castle entries at level 1: above 1 unlocks
            // entry 3, above 2 entry 1, above 3 entry 2. For example, level 3 unlocks entries 3
            // and 1 only. Entries already set are left alone.
            if (i == 15) {
                if ((_upgradeLevelCastleButtons[3] == 0) && (level > 1)) {
                    _upgradeLevelCastleButtons[3] = 1;
                }
                if ((_upgradeLevelCastleButtons[2] == 0) && (level > 3)) {
                    _upgradeLevelCastleButtons[2] = 1;
                }
                if ((_upgradeLevelCastleButtons[1] == 0) && (level > 2)) {
                    _upgradeLevelCastleButtons[1] = 1;
                }
            }
        } else if ((i >= 10) && (i <= 14)) {
            if (level > 4) {
                level = 4;
            }
            if (level < 0) {
                level = 0;
            }
            if (i == 10) {
                _upgradeLevelCatapult = level;
            } else if (i == 11) {
                _upgradeLevelArcher = level;
            } else if (i == 12) {
                _upgradeLevelRiders = level;
            } else if (i == 13) {
                _upgradeLevelAxemen = level;
            } else if (i == 14) {
                _upgradeLevelSwordsmen = level;
            }
        } else {
            if ((i > 8) && (level > 1)) {
                level = 1;
            }
            if (level > 4) {
                level = 4;
            }
            if (level < 0) {
                level = 0;
            }
            _upgradeLevelButtons[i] = level;
        }
    }

    /**
     * Replaces the arrays wholesale with the saved ones, so their contents and lengths come from
     * storage, and the constructor defaults apply only before the first load.
     */
    @Override
    public void readFromRMS(GL10 gl)
    {
        super.readFromRMS(gl);
        _toolEnabledButtons = (boolean[])RMSDepot.instance().loadArray(String.format("ToolBarToolEnabledButtons%s", _saveID));
        _toolButtonsTimeouts = (float[])RMSDepot.instance().loadArray(String.format("ToolBarToolButtonsTimeouts%s", _saveID));
        _warriorsCount = (int[])RMSDepot.instance().loadArray(String.format("ToolBarToolButtonsWarriorCounts%s", _saveID));
        _upgradeLevelButtons = (int[])RMSDepot.instance().loadArray(String.format("ToolBarToolUpgradeLevelButtons%s", _saveID));
        _upgradeLevelCastleButtons = (int[])RMSDepot.instance().loadArray(String.format("ToolBarToolUpgradeLevelCastleButtons%s", _saveID));
        _upgradeLevelArcher = RMSDepot.instance().loadInt(String.format("ToolBarToolUpgradeLevelArcher%s", _saveID), 0);
        _upgradeLevelCatapult = RMSDepot.instance().loadInt(String.format("ToolBarToolUpgradeLevelCatapult%s", _saveID), 0);
        _upgradeLevelRiders = RMSDepot.instance().loadInt(String.format("ToolBarToolUpgradeLevelRiders%s", _saveID), 0);
        _upgradeLevelAxemen = RMSDepot.instance().loadInt(String.format("ToolBarToolUpgradeLevelAxemen%s", _saveID), 0);
        _upgradeLevelSwordsmen = RMSDepot.instance().loadInt(String.format("ToolBarToolUpgradeLevelSwordsmen%s", _saveID), 0);
        // The array stored under the bare _saveID holds the last chosen slot at index 0 and the
        // selected slot at index 1.
        float[] saveArr = (float []) RMSDepot.instance().loadArray(_saveID);
        _lastButtonSelected = (int) saveArr[0];
        _selectedButton = (int) saveArr[1];
        // Castle level 0 is kept at least 1, as the constructor sets it.
        if (_upgradeLevelCastleButtons[0] < 1) {
            _upgradeLevelCastleButtons[0] = 1;
        }
    }

    @Override
    public void saveToRMS(GL10 gl)
    {
        super.saveToRMS(gl);
        // Ten floats are written but only the first two are set; readFromRMS reads the same two.
        float[] saveArr = new float[10];
        saveArr[0] = _lastButtonSelected;
        saveArr[1] = _selectedButton;
        RMSDepot.instance().saveArray(saveArr, _saveID);
        RMSDepot.instance().saveArray(_toolEnabledButtons, String.format("ToolBarToolEnabledButtons%s", _saveID));
        RMSDepot.instance().saveArray(_toolButtonsTimeouts, String.format("ToolBarToolButtonsTimeouts%s", _saveID));
        RMSDepot.instance().saveArray(_warriorsCount, String.format("ToolBarToolButtonsWarriorCounts%s", _saveID));
        RMSDepot.instance().saveArray(_upgradeLevelButtons, String.format("ToolBarToolUpgradeLevelButtons%s", _saveID));
        RMSDepot.instance().saveArray(_upgradeLevelCastleButtons, String.format("ToolBarToolUpgradeLevelCastleButtons%s", _saveID));
        RMSDepot.instance().saveInt(_upgradeLevelArcher, String.format("ToolBarToolUpgradeLevelArcher%s", _saveID));
        RMSDepot.instance().saveInt(_upgradeLevelCatapult, String.format("ToolBarToolUpgradeLevelCatapult%s", _saveID));
        RMSDepot.instance().saveInt(_upgradeLevelRiders, String.format("ToolBarToolUpgradeLevelRiders%s", _saveID));
        RMSDepot.instance().saveInt(_upgradeLevelAxemen, String.format("ToolBarToolUpgradeLevelAxemen%s", _saveID));
        RMSDepot.instance().saveInt(_upgradeLevelSwordsmen, String.format("ToolBarToolUpgradeLevelSwordsmen%s", _saveID));
    }

    /**
     * Frees the touch ownership so any hash can begin a new touch. _selectedButton is not cleared;
     * step() clears it after _maxK shrinks back to 1.
     */
    public void resetToolbar()
    {
        _touchHash = 0;
        _touchEnded = true;
    }

    /**
     * Drops all stored units and restarts the unit-slot timers (10 and up); weapon timers keep
     * their progress.
     */
    public void resetWarriorCounts()
    {
        for (int i = 0; i < TOOL_BAR_BUTTONS; i++) {
            _warriorsCount[i] = 0;
            if (i >= 10) {
                _toolButtonsTimeouts[i] = 0;
            }
        }
    }

    /**
     * Weapon timers (slots 0–9) snap to 50 when at or below 50 and to 100 otherwise.
     */
    public void normalizeTimers()
    {
        for (int i = 0; i < TOOL_BAR_BUTTONS; i++) {
            if (i < 10) {
                if (_toolButtonsTimeouts[i] <= 50) {
                    _toolButtonsTimeouts[i] = 50;
                } else {
                    _toolButtonsTimeouts[i] = 100;
                }
            }
        }
    }

    public void setCurrentMode(int gameMode)
    {
        _currentGameMode = gameMode;
    }

    class toolButton
    {
        public int iD;
        public int textureId;
    }

    /**
     * Turns a key into a tap by calling begin then end with the current _touchHash, so both hash
     * checks pass. SCR_H is passed as y, so the tap counts as inside the bar unless _y - _h is
     * greater than SCR_H.
     */
    public boolean keyDown(int keyCode)
    {
        int rx;
        // Digits 1–8 give x = d·FRAME_WIDTH. After handleTouchBegin subtracts _x, rx = d·34 + 32
        // on phones, which divides down to slot d (for example '3' gives 134 and slot 3). iPad
        // builds work the same way with 72 and 64.
        if (keyCode > '0' && keyCode < '9') {
            handleTouchBegin((keyCode - '0') * FRAME_WIDTH, SCR_H, _touchHash);
            handleTouchEnd((keyCode - '0') * FRAME_WIDTH, SCR_H, _touchHash);
            return true;
        }
        // Each case pairs an escaped character with the uppercase letter, and both pick unit slots
        // 10–14 the same way the digits do. Any other key returns false, so the caller can handle
        // it.
        switch (keyCode) {
            case '\161':
            case 'Q':
                rx = (int) (10.f * FRAME_WIDTH);
                break;
            case '\167':
            case 'W':
                rx = (int) (11.f * FRAME_WIDTH);
                break;
            case '\145':
            case 'E':
                rx = (int) (12.f * FRAME_WIDTH);
                break;
            case '\162':
            case 'R':
                rx = (int) (13.f * FRAME_WIDTH);
                break;
            case '\164':
            case 'T':
                rx = (int) (14.f * FRAME_WIDTH);
                break;
            default:
                return false;
        }
        handleTouchBegin(rx, SCR_H, _touchHash);
        handleTouchEnd(rx, SCR_H, _touchHash);
        return true;
    }
}
