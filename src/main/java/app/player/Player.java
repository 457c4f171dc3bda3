package app.player;

import app.GameSession;
import app.actor.Actor;
import app.graphics.Graphics2;
import app.graphics.shape.Tile;
import app.item.Effect;
import app.item.Equipment;
import app.item.Equipment2;
import app.item.Item;
import app.util.Probability;
import app.render.Renderer;
import app.util.MathUtil;
import app.world.GameTables;
import app.world.GameWorld;
import app.world.Updatable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player character. Manages skills, equipment, the action state machine
 * and save data.
 */
public final class Player extends Unit implements Updatable
{
	/**
	 * Current player instance.
	 */
	public static Player instance;

	/**
	 * Learned skills.
	 */
	public Vector cards = new Vector();

	/**
	 * Frame counter for the stamina change applied every 10 frames.
	 */
	private int tickCounter;

	/**
	 * Pending action requested through {@link #setState(int, int)}.
	 */
	private int state;

	/**
	 * Facing requested through {@link #setState(int, int)}, negative for none.
	 */
	private int requestedDirection;

	/**
	 * Position in the deck while chaining skills.
	 */
	private byte cardIndex;

	/**
	 * Set by state 15; while set, a skill request chains into the next deck
	 * entry.
	 */
	private boolean hidden;

	/**
	 * When true, {@link #nextCard()} advances through the deck instead of
	 * restarting at index 0.
	 */
	private boolean cycleForward;

	/**
	 * Frames since {@link #hidden} was set; clears it after 8.
	 */
	private short hiddenTimer;

	/**
	 * Scratch table for {@link #lookupAnim(short, short)}.
	 */
	private byte[] skillIds = new byte[4];

	/**
	 * Currently equipped items indexed by slot.
	 */
	private Equipment[] equipment = new Equipment[4];

	/**
	 * Light body technique state.
	 */
	public boolean swiftActive;

	/**
	 * Initialize player stats from world data.
	 *
	 * @param data the player's stat array from world data
	 */
	protected final void initStats(short[] data) {
		this.stats = new int[22];
		this.stats[0] = data[16];
		if (this.stats[0] >= 0) {
			GameTables.setCardLevel(this, (byte) this.stats[0]);
		}
		// keep the base values that recalcStats builds on
		this.stats[19] = this.stats[4];
		this.stats[21] = this.stats[10];
		this.stats[20] = this.stats[11];
		this.recalcStats();

		// After recalcStats, stat 3 and stat 16 start full at stat 4, and stat 12 starts at stat
		// 11.
		this.stats[16] = this.stats[3] = this.stats[4];
		this.stats[12] = this.stats[11];
		this.stats[18] = 100;

	}

	/**
	 * Copy the given skills into the internal vector.
	 *
	 * @param cards the skills replacing the current list
	 */
	public final void setCards(Item[] cards) {
		this.cards.removeAllElements();
		for (int i = 0; i < cards.length; i++) {
			this.cards.addElement(cards[i]);

		}

	}

	public final boolean update() {
		this.tickCounter++;

		if (this.tickCounter >= 10) {
			// This runs before super.update(), so it also happens on frames the superclass
			// consumes. For example, stat 15 at 5 and stat 4 at 200 with the light body technique
			// on give (5 - 1) * 200 / 100 = 8 every 10 frames. changeStamina keeps the result
			// within 0..stat 16.
			changeStamina((this.stats[15]
					- (this.swiftActive ? 1 : 0)) * this.stats[4] / 100);
			this.tickCounter = 0;
		}
		if (super.update()) {
			return true;
		}
		// This timer and the state machine below run only on frames the superclass did not
		// consume, so the 8-frame window counts only those frames. onReset restarts the window.
		if (this.hidden) {
			this.hiddenTimer++;
			if (this.hiddenTimer >= 8) {
				this.hidden = false;
				this.hiddenTimer = 0;
			}
		}

		switch (getMode()) {
			case 0 : {
				if (this.requestedDirection >= 0 && this.requestedDirection != getDirection()) {
					setDirection((short) this.requestedDirection);
					setAnim((short) 0, getDirection());
				}

				switch (this.state) {
					case 0 : {
						setAnim((short) 0, getDirection());
						break;
					}
					case 1 : {
						setAction((byte) 1);
						setAnim((short) 1, getDirection());
						break;
					}
					case 2 : {
						if (this.swiftActive) {
							setAction((byte) 2);
							setAnim((short) 2, getDirection());
						}
						break;
					}
					case 3 : {
						if (GameSession.current().getFlag((short) 106) == 0) {
							this.item = nextCard();
							if (this.item == null) {
								break;
							}
							int cost = this.item.cost - this.stats[3];
							// a shortfall is paid with half of it from stat 16
							boolean flag;
							// A shortfall is paid from stat 16 at half rate, but the cast is
							// refused when that half is at least stat 16. For example, a cost of
							// 30 with stat 3 at 20 leaves a shortfall of 10, paid with 5 from stat
							// 16, so stat 16 must be 6 or more.
							if (cost > 0 && (cost >> 1) >= this.stats[16]) {
								flag = false;
							} else {
								flag = true;
							}
							if (flag) {
								setAction((byte) 3);
								setAnim((short) this.item.kind, getDirection());
								this.cycleForward = false;
								// Stamina is taken first and clamps at 0. changeMana then also
								// pulls stat 3 down to the new stat 16.
								changeStamina(-this.item.cost);
								if (cost > 0) {
									changeMana(-(cost >> 1));
									((GameWorld) GameSession.current()).messages.show((byte) 0, (byte) 0, "透支施展武功",
											"");
								}
							} else {
								((GameWorld) GameSession.current()).messages.show((byte) 9, (byte) 0, "", "");
							}
						} else {
							((GameWorld) GameSession.current()).messages.show((byte) 15, (byte) 0, "", "");
						}
						break;
					}
					default :
						break;
				}
				return true;
			}
			case 1 : {
				if (this.requestedDirection >= 0 && this.requestedDirection != getDirection()) {
					setDirection((short) this.requestedDirection);
					setOffset(getDirection());
				}

				switch (this.state) {
					case -1 : {
						setAction((byte) 0);
						setAnim((short) 0, getDirection());
						break;
					}
					default : {
						((GameWorld) GameSession.current()).schedule(this, getDirection(), (short) 6);
						break;
					}
				}
				return true;
			}
			case 2 : {
				// The step is the smaller of effective stat 7 and delays[0].
				int step = MathUtil.min(getEffectiveStat((short) 7), this.delays[0]);
				((GameWorld) GameSession.current()).schedule(this, getDirection(), (short) step);
				if (isDone()) {
					setAction((byte) 0);
					setAnim((short) 0, getDirection());
				}
				return true;
			}
			case 3 : {
				int step = MathUtil.min(getEffectiveStat((short) 7), this.delays[0]);
				((GameWorld) GameSession.current()).schedule(this, getDirection(), (short) step);
				if (isDone()) {
					// A chained skill must be paid in full from stat 3, with no shortfall allowed.
					// Otherwise the player returns to idle.
					if (this.cycleForward) {
						this.item = nextCard();
						if (this.item != null && this.item.cost <= this.stats[3]) {
							this.stats[3] -= this.item.cost;
							setAnim((short) this.item.kind, getDirection());
							this.cycleForward = false;
						} else {
							setAction((byte) 0);
							setAnim((short) 0, getDirection());
						}
					} else {
						setAction((byte) 0);
						setAnim((short) 0, getDirection());
					}
				}
				return true;
			}
			case 4 : {
				((GameWorld) GameSession.current()).schedule(this, getKnockDirection(), getKnockStep());

				if (isDone()) {
					if (hasFlag(128)) {
						setAction((byte) 7);
						setAnim((short) 11, getDirection());
					} else {
						setAction((byte) 0);
						setAnim((short) 0, getDirection());
					}
				}
				return true;
			}
			case 5 : {
				short destX = getTargetX();
				short destY = getTargetY();
				int direction;
				int max;
				int min;
				// The x axis is resolved before the y axis, and the step is capped at range. For
				// example, with range 3, tileX 4 and destX 10, direction is 0 and the step is 3.
				// On arrival the player turns to its home facing, resets its ai and parks in mode
				// 99, which does nothing each frame.
				if (this.tileX > destX) {
					direction = 1;
					max = this.tileX;
					min = destX;
				} else if (this.tileX < destX) {
					direction = 0;
					max = destX;
					min = this.tileX;
				} else if (this.tileY > destY) {
					direction = 3;
					max = this.tileY;
					min = destY;
				} else if (this.tileY < destY) {
					direction = 2;
					max = destY;
					min = this.tileY;
				} else {
					setDirection(this.homeIndex);
					setAnim((short) 0, getDirection());
					this.ai.reset();
					setAction((byte) 99);
					return true;
				}
				int step = max - min;
				if (step > this.range) {
					step = this.range;
				}
				if (direction != getDirection()) {
					setDirection((short) direction);
					setOffset(getDirection());
				}

				((GameWorld) GameSession.current()).schedule(this, getDirection(), (short) step);
				return true;
			}
			case 6 : {
				// waitTicks counts down only on finished frames, and the wait ends only when it
				// reaches exactly 0.
				if (isDone()) {
					this.waitTicks--;
					if (this.waitTicks == 0) {
						if (this.repeatFlag) {
							setAction((byte) 0);
							setAnim((short) 0, getDirection());
						}
						this.ai.reset();
					}
				}
				return true;
			}
			case 8 : {
				if (isDone()) {
					setAction((byte) 0);
					setAnim((short) 0, getDirection());
				}
				return true;
			}
			case 99 : {
				return true;
			}
			default :
				return false;
		}

	}

	/**
	 * Let every other live unit that has flag 8 set and can reach this player hit it,
	 * recording the hit units in {@code targets}.
	 *
	 * @return true if any unit was hit
	 */
	public final boolean takeHits() {
		boolean flag = false;
		this.count = 0;
		GameWorld world = (GameWorld) GameSession.current();
		for (int i = 0; i < world.unitCount; i++) {
			if (world.units[i] == null) {
				continue;
			}
			Actor actor = world.units[i];
			if (!(actor instanceof Unit)) {
				continue;
			}
			if (actor == this) {
				continue;
			}
			// Units carrying flag 128, which is set when stat 1 reaches 0, are skipped.
			if (actor.hasFlag(128)) {
				continue;
			}
			if (!actor.hasFlag(8)) {
				continue;
			}
			if (((Unit) actor).canReach(this) == false) {
				continue;
			}
			((Unit) actor).attack(this);
			// Every matching unit is hit, but only the first targets.length units are recorded.
			// The return value is still true for hits that were not recorded.
			if (this.count < this.targets.length) {
				this.targets[this.count] = actor;
				this.count++;
			}
			flag = true;
		}

		return flag;
	}


	/**
	 * Check whether the given unit lies in this player's target area.
	 *
	 * @param target the unit to check
	 * @return true if this player can act and the target matches
	 */
	public final boolean canReach(Unit target) {
		if (canAct() == false) {
			return false;
		}
		if (Tile.match(getAttackArea(), target.getBodyArea()) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Clears the attacker's hidden flag before computing the cost.
	 *
	 * @param a the attacker
	 * @param b the target
	 */
	public final int calcDamage(Unit a, Unit b) {
		a.setHidden(false);
		return super.calcDamage(a, b);
	}
	/**
	 * Receive a hit from the attacker. With the light body technique active, a
	 * roll on stat 8 dodges the hit. Otherwise stat 1 drops by the cost (at
	 * least 1) and the hit animation matching the attacker's facing plays.
	 *
	 * @param attacker the attacker
	 */
	public final void attack(Unit attacker) {
		boolean flag;
		// The roll is made on every hit, but a dodge also needs the light body technique.
		flag = Probability.roll(this.stats[8]);
		if (flag && this.swiftActive) {
			setAction((byte) 8);
			setAnim((short) 21, getDirection());
		} else {
			byte facing = attacker.getFacing();
			int damage = calcDamage(attacker, this);
			// A hit always removes at least 1 from stat 1. Reaching 0 sets flag 128, which mode 4
			// checks to enter action 7 once the hit animation ends.
			int loss = damage > 0 ? damage : 1;

			int life = getStat((short) 1) - loss;
			if (life <= 0) {
				addFlag(128);
				setStat((short) 1, 0);
			} else {
				setStat((short) 1, life);
			}
			changeMana(distance(attacker.getTargetX(), attacker.getTargetY()));
			setAction((byte) 4);
			int anim = 7;
			// Facings other than 0, 1 and 2 keep animation 7.
			switch (facing) {
				case 0 : {
					anim = 7;
					break;
				}
				case 1 : {
					anim = 8;
					break;
				}
				case 2 : {
					anim = 9;
					break;
				}
			}
			setAnim((short) anim, getDirection());
		}
	}
	/**
	 * Start a displacement. Changes mode to 5; a negative value plays
	 * animation 1 instead of setting the move speed.
	 */
	public final void onMove(Renderer renderer, int x, int y, int speed, int i, int updateDistance) {

		super.onMove(renderer, x, y, speed, i, updateDistance);

		setAction((byte) 5);
		// A negative speed plays animation 1 and leaves the move speed unchanged.
		if (speed < 0) {
			setAnim((short) 1, getDirection());
			return;
		}
		setMoveSpeed((short) speed);
	}

	/**
	 * Changes mode to 6 and sets the move speed.
	 */
	public final void onAttack(Renderer renderer, int speed, int cycles, boolean repeat) {

		super.onAttack(renderer, speed, cycles, repeat);
		setAction((byte) 6);
		setMoveSpeed((short) speed);

	}

	/**
	 * Transition the player's state machine. Maps raw state IDs to internal
	 * state values; state 20 also starts a chain while {@link #hidden} is set.
	 *
	 * @param raw the raw state ID
	 * @param value the index requested with this state
	 */
	public final void setState(int raw, int value) {
		// requestedDirection is stored for every raw ID. IDs without a mapping keep their raw value,
		// which matches no case in mode 0, so only the facing change applies there. In mode 1
		// every value except -1 schedules a move.
		this.requestedDirection = value;
		this.state = raw;
		switch (this.state) {
			case 0 :
			case 1 :
			case 2 :
			case 3 : {
				this.state = 0;
				return;
			}
			case 8 :
			case 9 :
			case 10 :
			case 11 : {
				this.state = 1;
				return;
			}
			case 16 :
			case 17 :
			case 18 :
			case 19 : {
				this.state = 2;
				return;
			}
			case 20 :
				this.state = 3;
				// A skill request within 8 frames of state 15 makes nextCard advance through the
				// deck instead of restarting at entry 0. The request consumes the hidden flag.
				if (this.hidden) {
					this.cycleForward = true;
					this.hidden = false;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Set both the index and the offset to the given value.
	 *
	 * @param d the new value
	 */
	public final void setEnergy(int d) {
		setDirection((short) d);
		setOffset((short) d);
	}

	/**
	 * Set the timer value.
	 *
	 * @param t new timer value
	 */
	public final void setTimer(int t) {
		setTimerValue((short) t);
	}

	/**
	 * Set the delay value.
	 *
	 * @param d new delay value
	 */
	public final void setDelay(int d) {
		setDelayValue((short) d);
	}

	public final int getHp() {
		return getTargetX();
	}

	public final int getMp() {
		return getTargetY();
	}

	/**
	 * Cycle to the next card in the player's deck. If not in cycle-forward
	 * mode, snaps to index 0. Otherwise advances and wraps around.
	 *
	 * @return the next card, or null if deck is empty
	 */
	private Item nextCard() {
		if (this.deck == null || this.deck.length == 0) {
			return null;
		}
		if (this.cycleForward) {
			// For example, with three entries, index 2 advances to 3 and wraps to 0.
			this.cardIndex++;
			if (this.cardIndex >= this.deck.length) {
				this.cardIndex = 0;
			}
			return this.deck[this.cardIndex];
		}
		this.cardIndex = 0;
		return this.deck[0];
	}

	/**
	 * Enter a new state. State 15 sets {@link #hidden}; all others go to the
	 * superclass.
	 *
	 * @param s the new state ID
	 */
	protected final void enterState(byte s) {
		switch (s) {
			case 15 : {
				this.hidden = true;
				this.cycleForward = false;
				return;
			}
			default :
				super.enterState(s);
				return;
		}
	}
	/**
	 * Delegates to the superclass and restarts the hidden timer while
	 * {@link #hidden} is set.
	 *
	 * @param anim the animation
	 * @param frame the animation frame
	 */
	protected final void onReset(short anim, short frame) {
		super.onReset(anim, frame);
		if (this.hidden) {
			this.hiddenTimer = 0;
		}
	}

	/**
	 * Map an animation id and a sub-index to a sprite frame.
	 *
	 * @param type animation id
	 * @param sub sub-index 0..3
	 * @return frame ID, or -1 for unknown animation ids
	 */
	protected final short lookupAnim(short type, short sub) {
		// Each animation uses four frames, and sub 0 and 1 share the first. Types 11 and 17 to 20
		// share frames 30 to 32, and types 10, 12 and any unlisted type return -1. A sub outside
		// 0..3 throws an ArrayIndexOutOfBoundsException.
		switch (type) {
			case 0 : {
				this.skillIds[0] = 0;
				this.skillIds[1] = 0;
				this.skillIds[2] = 1;
				this.skillIds[3] = 2;
				break;
			}
			case 1 : {
				this.skillIds[0] = 3;
				this.skillIds[1] = 3;
				this.skillIds[2] = 4;
				this.skillIds[3] = 5;
				break;
			}
			case 2 : {
				this.skillIds[0] = 6;
				this.skillIds[1] = 6;
				this.skillIds[2] = 7;
				this.skillIds[3] = 8;
				break;
			}
			case 3 : {
				this.skillIds[0] = 9;
				this.skillIds[1] = 9;
				this.skillIds[2] = 10;
				this.skillIds[3] = 11;
				break;
			}
			case 4 : {
				this.skillIds[0] = 12;
				this.skillIds[1] = 12;
				this.skillIds[2] = 13;
				this.skillIds[3] = 14;
				break;
			}
			case 5 : {
				this.skillIds[0] = 15;
				this.skillIds[1] = 15;
				this.skillIds[2] = 16;
				this.skillIds[3] = 17;
				break;
			}
			case 6 : {
				this.skillIds[0] = 18;
				this.skillIds[1] = 18;
				this.skillIds[2] = 19;
				this.skillIds[3] = 20;
				break;
			}
			case 7 : {
				this.skillIds[0] = 21;
				this.skillIds[1] = 21;
				this.skillIds[2] = 22;
				this.skillIds[3] = 23;
				break;
			}
			case 8 : {
				this.skillIds[0] = 24;
				this.skillIds[1] = 24;
				this.skillIds[2] = 25;
				this.skillIds[3] = 26;
				break;
			}
			case 9 : {
				this.skillIds[0] = 27;
				this.skillIds[1] = 27;
				this.skillIds[2] = 28;
				this.skillIds[3] = 29;
				break;
			}
			case 11 : {
				this.skillIds[0] = 30;
				this.skillIds[1] = 30;
				this.skillIds[2] = 31;
				this.skillIds[3] = 32;
				break;
			}
			case 13 : {
				this.skillIds[0] = 33;
				this.skillIds[1] = 33;
				this.skillIds[2] = 34;
				this.skillIds[3] = 35;
				break;
			}
			case 14 : {
				this.skillIds[0] = 36;
				this.skillIds[1] = 36;
				this.skillIds[2] = 37;
				this.skillIds[3] = 38;
				break;
			}
			case 15 : {
				this.skillIds[0] = 39;
				this.skillIds[1] = 39;
				this.skillIds[2] = 40;
				this.skillIds[3] = 41;
				break;
			}
			case 16 : {
				this.skillIds[0] = 42;
				this.skillIds[1] = 42;
				this.skillIds[2] = 43;
				this.skillIds[3] = 44;
				break;
			}
			case 17 : {
				this.skillIds[0] = 30;
				this.skillIds[1] = 30;
				this.skillIds[2] = 31;
				this.skillIds[3] = 32;
				break;
			}
			case 18 : {
				this.skillIds[0] = 30;
				this.skillIds[1] = 30;
				this.skillIds[2] = 31;
				this.skillIds[3] = 32;
				break;
			}
			case 19 : {
				this.skillIds[0] = 30;
				this.skillIds[1] = 30;
				this.skillIds[2] = 31;
				this.skillIds[3] = 32;
				break;
			}
			case 20 : {
				this.skillIds[0] = 30;
				this.skillIds[1] = 30;
				this.skillIds[2] = 31;
				this.skillIds[3] = 32;
				break;
			}
			case 21 : {
				this.skillIds[0] = 68;
				this.skillIds[1] = 68;
				this.skillIds[2] = 69;
				this.skillIds[3] = 70;
				break;
			}

			default : {
				return -1;
			}
		}
		return (short) this.skillIds[sub];
	}

	/**
	 * Equip an item into the specified slot. Any existing item in that slot is
	 * unequipped first. Applies stat bonuses from the equipment.
	 *
	 * @param eq the equipment to wear
	 * @param slot slot index
	 */
	public final void equip(Equipment eq, byte slot) {
		// Unequipping first removes the old bonuses so they do not stack.
		if (this.equipment[slot] != null) {
			unequip(slot);
		}
		this.equipment[slot] = eq;

		GameTables.dropItem(eq.getId(), 1);

		this.stats[2] += eq.atk;
		this.stats[5] += eq.def;
		this.stats[6] += eq.spd;
		this.stats[15] += eq.mp;
		this.stats[18] += eq.hpBonus;

	}

	/**
	 * Unequip the item in the specified slot. Removes stat bonuses and clamps
	 * stat 1 to stat 2.
	 *
	 * @param slot slot index
	 */
	public final void unequip(byte slot) {
		Equipment e = this.equipment[slot];
		this.equipment[slot] = null;

		GameTables.removeEquipment(e);

		this.stats[2] -= e.atk;
		this.stats[5] -= e.def;
		this.stats[6] -= e.spd;
		this.stats[15] -= e.mp;
		this.stats[18] -= e.hpBonus;

		// Removing attack can leave stat 1 above stat 2, so stat 1 is clamped.
		if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
	}

	/**
	 * Get the equipment currently in the specified slot.
	 *
	 * @param slot slot index
	 * @return the equipment, or null if slot is empty
	 */
	public final Equipment getEquipment(byte slot) {
		return this.equipment[slot];
	}

	/**
	 * Draw the player, then its status.
	 */
	public final void render(Graphics2 g, final int scene, final int mode) {
		super.render(g, scene, mode);
		drawStatus(g, scene, mode);
	}

	public final boolean useItem(Effect d) {
		if (d == null) {
			return false;
		}
		if (d instanceof Equipment2) {
			Equipment2 f = (Equipment2) d;
			{
				heal(f.hpUp);
				changeStamina(f.staminaUp);
				setStat((short) 2, getStat((short) 2) + f.atkUp);
				changeMana((this.stats[4] * f.ratio) / 100);
				gainExp(f.regen);

				if (f.slot >= 0 && f.slot <= 3) {
					// Returning here keeps the effects already applied above but leaves delay and
					// uses unchanged.
					if (this.stats[17] != f.slot || this.stats[9] < GameTables.levelExp[f.slot]) {
						return false;
					}
					// break through to the next level
					byte multiplier = GameTables.levelMultiplier[this.stats[17]];
					int equipped = 0;
					for (int i = 0; i < this.equipment.length; i++) {
						if (this.equipment[i] != null) {
							equipped += this.equipment[i].atk;
						}
					}
					this.stats[17]++;
					// Only the part of stat 2 that does not come from equipment is multiplied. For
					// example, stat 2 at 150 with 30 attack from equipment and a multiplier of 2
					// gives (150 - 30) * 2 + 30 = 270.
					this.stats[2] = (this.stats[2] - equipped) * multiplier + equipped;
					this.stats[1] = this.stats[2];
					this.stats[9] *= multiplier;
					recalcStats();
					this.stats[16] = this.stats[3] = this.stats[4];
					// replace learned skills by their upgraded versions
					for (int i = 0; i < this.cards.size(); i++) {
						Item card = (Item) this.cards.elementAt(i);
						// Each learned skill with a nextId is replaced at the same position and
						// keeps its level. Deck entries are swapped without copying the level.
						if (card.nextId >= 0) {
							Item upgraded = Item.get(card.nextId);
							upgraded.level = card.level;
							this.cards.removeElement(card);
							this.cards.insertElementAt(upgraded, i);
						}
					}
					GameTables.refreshSkills();
					for (int i = 0; i < this.deck.length; i++) {
						Item card = this.deck[i];
						if (card.nextId >= 0) {
							this.deck[i] = Item.get(card.nextId);
						}
					}
					int level = this.stats[17];
					// A negative first entry means the new level grants no skills.
					if (GameTables.levelSkills[level][0] >= 0) {
						for (int i = 0; i < GameTables.levelSkills[level].length; i++) {
							Item card = Item.get(GameTables.levelSkills[level][i]);
							this.cards.addElement(card);
						}
					}
				}
			}
			f.delay = f.delayMax;
			f.uses--;
			if (f.uses <= 0) {
				GameTables.discard(f);
			}
			return true;
		}

		if (d instanceof Item) {

			Item f = (Item) d;
			if (getMode() != 0) {
				return false;
			}
			// A request through update is blocked for every skill while flag 106 is set, but here
			// only type 0 items are blocked.
			if (GameSession.current().getFlag((short) 106) != 0 && f.type == 0) {
				((GameWorld) GameSession.current()).messages.show((byte) 15, (byte) 0, "",
						"");
				return false;
			}
			if (f.cooldown > 0) {

				((GameWorld) GameSession.current()).messages.show((byte) 8, (byte) 0, "",
						"");
				return false;

			}
			int shortfall = f.cost - this.stats[3];
			// Here the use is refused only when half the shortfall exceeds stat 16, so with the
			// numbers above a stat 16 of exactly 5 still allows it. shortfall is zero or negative when
			// stat 3 covers the cost, and then nothing is taken from stat 16.
			if (f.cost > this.stats[3] && (shortfall >> 1) > this.stats[16]) {
				((GameWorld) GameSession.current()).messages.show((byte) 9, (byte) 0, "", "");
				return false;
			}
			changeStamina(-f.cost);
			if (shortfall > 0) {
				changeMana(-(shortfall >> 1));
				((GameWorld) GameSession.current()).messages.show((byte) 0, (byte) 0, "透支施展武功",
						"");
			}
			switch (f.type) {
				case 3 : {
					// The same f.value is added when the technique is switched on and removed when
					// it is switched off.
					this.swiftActive = !this.swiftActive;
					if (this.swiftActive) {
						setStat((short) 8, getStat((short) 8) + f.value);

					} else {
						setStat((short) 8,
								getStat((short) 8) - f.value);
					}
					((GameWorld) GameSession.current()).messages.show((byte) 0, (byte) 0,
							this.swiftActive ? "轻功开启" : "轻功关闭", "");
					break;
				}
				default : {
					setAction((byte) 3);
					this.item = f;
					setAnim((short) f.kind, getDirection());
					break;
				}
			}
			f.cooldown = f.cooldownMax;

			return true;

		}
		return false;
	}

	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		// Save layout: an int count, then per card a short id, a short cooldown and a byte level,
		// then one short per equipment slot with -1 for an empty slot, then whether light body is on,
		// as stat 8 is saved with its bonus. load reads the data in the same order.
		out.writeInt(this.cards.size());
		for (int i = 0; i < this.cards.size(); i++) {
			Item card = (Item) this.cards.elementAt(i);
			out.writeShort(card.getId());

			out.writeShort(card.cooldown);
			out.writeByte(card.level);

		}
		short id;
		for (int i = 0; i < this.equipment.length; i++) {
			if (this.equipment[i] == null) {
				id = -1;
				out.writeShort(id);
			} else {
				id = this.equipment[i].getId();
				out.writeShort(id);
			}
		}
		out.writeBoolean(this.swiftActive);
	}


	public final void load(DataInputStream in) throws IOException {
		super.load(in);
		short id;
		int n = in.readInt();
		// Loaded cards are appended to the current list.
		for (int i = 0; i < n; i++) {
			Item card = Item.get(id = in.readShort());
			card.cooldown = in.readShort();
			card.level = in.readByte();

			this.cards.addElement(card);
		}

		for (int i = 0; i < this.equipment.length; i++) {
			if ((id = in.readShort()) < 0) {
				this.equipment[i] = null;
				continue;


			}

			// Slots are filled directly rather than through equip, so no bonuses are added here.
			this.equipment[i] = Equipment.get(id);

		}
		this.swiftActive = in.readBoolean();

	}

	public final void changeStamina(int d) {
		// Keeps stat 3 within 0..stat 16.
		int sp = this.stats[3] + d;
		if (sp > this.stats[16]) {
			sp = this.stats[16];
		}
		if (sp < 0) {
			sp = 0;
		}
		setStat((short) 3, sp);
	}

	public final void changeMana(int delta) {
		// Keeps stat 16 within 0..stat 4, then lowers stat 3 so it never exceeds stat 16.
		int mp = this.stats[16] + delta;
		if (mp > this.stats[4]) {
			mp = this.stats[4];
		} else if (mp < 0) {

			mp = 0;
		}

		setStat((short) 16, mp);
		if (this.stats[3] > mp) {
			setStat((short) 3, mp);
		}
	}

	/**
	 * Award experience points to the player. Applies the stat 18 percentage,
	 * adds to stat 9, caps it at the table value for the current level in stat
	 * 17, and recalculates the derived stats.
	 *
	 * @param exp base experience amount
	 */
	public final void gainExp(int exp) {
		// Stat 18 is a percentage and starts at 100. For example, 50 with stat 18 at 120 adds 60
		// to stat 9, capped by the table entry for the level in stat 17.
		int modifiedExp = exp * this.stats[18] / 100;
		int newExp = modifiedExp + this.stats[9];
		int max = GameTables.maxStamina[this.stats[17]];
		if (newExp > max) {
			newExp = max;
		}
		setStat((short) 9, newExp);
		recalcStats();
	}

	private void recalcStats() {
		// For example, stat 19 at 100 and stat 9 at 250 give stat 4 = 125 and stat 10 = 2500, so
		// stat 11 = stat 20 + 2500.
		this.stats[4] = this.stats[19] + this.stats[9] / 10;
		this.stats[10] = this.stats[9] * 10;
		this.stats[11] = this.stats[20] + this.stats[10];
	}

	public final boolean canTarget(Actor caster, int cd, int i) {
		boolean rv;
		if (super.canTarget(caster, cd, i)) {
			// An enemy cannot target the player while in mode 2, which state 2 reaches only with
			// the light body technique active.
			if (caster != null && caster instanceof Enemy && getMode() == 2) {
				rv = false;
			} else {
				rv = true;
			}
		} else {
			rv = false;
		}
		return rv;
	}

}
