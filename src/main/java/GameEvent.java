/*
 * Holds one scripted map event: its trigger conditions, flag assignments, messages, rewards, enemy
 * batch, special actions, tile edits, warp target and a chained follow-up event. The tables are
 * filled through the add and set methods, where a zero key or a null message marks a free slot.
 * meetsConditions and matchesFlags test GameCanvas state. update is called repeatedly as a state
 * machine that shows messages, runs a battle, writes flags, actions and tiles into the game, then
 * warps and starts the next event.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEvent {
    /**
     * Another event's nextEventId is compared against this value when chaining.
     */
    public int eventId;
    public byte trigger;

    /**
     * Rows are pairs of key and value, with key 0 marking a free row. None of the table arrays are
     * created here, so callers must allocate them before any add method runs. update reads the
     * lengths of messages, flagValues, actionIds and actionValues, and only conditions may stay
     * null.
     */
    public short[][] conditions;
    /**
     * Pairs of flag index and byte value: update writes them into game.flagBytes, and matchesFlags
     * compares game.flagBytes against them.
     */
    public short[][] flagValues;

    public int x;
    public int y;

    /**
     * Parallel to messageTypes, index for index; a null entry is a free slot and is skipped when
     * messages are shown.
     */
    public String[] messages;
    public byte[] messageTypes;

    /**
     * Parallel to actionValues; update skips any slot whose value is zero.
     */
    public short[] actionIds;
    public short[] actionValues;

    /**
     * Stays -1 when there is no warp; update only warps when mapId is above 0, so map 0 is never
     * entered from here.
     */
    public byte mapId = -1;
    public byte mapX;
    public byte mapY;

    /**
     * Each row holds five bytes, and only the first tileChangeCount rows are read.
     */
    public byte[][] tileChanges;
    public byte tileChangeCount = 0;

    /**
     * -1 means no chained event; a value of 0 or more is searched for among game.mapEvents.
     */
    public int nextEventId = -1;

    public byte[] enemyIds = new byte[3];

    public byte exitType = 0;
    public byte exitFlag = 0;
    /**
     * messageIndex, state and rewardShown keep update's progress from one call to the next; state
     * 0 resets messageIndex and rewardShown.
     */
    public byte messageIndex = 0;
    public byte state = 0;
    public byte rewardShown = 0;

    /**
     * scanIndex, counter, stepCount and innerIndex are fields shared by every loop in this class,
     * so no method may run on this object while another of its loops is still in progress.
     */
    public int scanIndex;
    public int counter;
    public int stepCount;
    public int innerIndex;

    public GameEvent() {
        this.eventId = -1;
        this.trigger = 0;
        this.x = 0;
        this.y = 0;
        this.enemyIds[0] = -1;
        this.enemyIds[1] = -1;
        this.enemyIds[2] = -1;
    }

    /**
     * Puts the pair into the first row whose key is 0; when every row is taken, the pair is
     * dropped without error. A key of 0 cannot be stored because it marks an empty row.
     */
    public final void addCondition(int key, int value) {
        scanIndex = 0;
        while (scanIndex < conditions.length) {
            if (conditions[scanIndex][0] == 0) {
                conditions[scanIndex][0] = (short) key;
                conditions[scanIndex][1] = (short) value;
                return;
            }
            scanIndex++;
        }
    }

    /**
     * Same first-free-row rule as addCondition, applied to flagValues.
     */
    public final void addFlagValue(int key, int value) {
        scanIndex = 0;
        while (scanIndex < flagValues.length) {
            if (flagValues[scanIndex][0] == 0) {
                flagValues[scanIndex][0] = (short) key;
                flagValues[scanIndex][1] = (short) value;
                return;
            }
            scanIndex++;
        }
    }

    /**
     * Returns false for a missing or empty table. Otherwise it returns true only when every row
     * with a nonzero key equals the current flag byte, so a table holding only empty rows matches.
     */
    public final boolean matchesFlags(GameCanvas game) {
        if (flagValues == null || flagValues.length == 0) return false;
        scanIndex = 0;
        while (scanIndex < flagValues.length) {
            if (flagValues[scanIndex][0] != 0 && game.flagBytes[flagValues[scanIndex][0]] != flagValues[scanIndex][1]) {
                return false;
            }
            scanIndex++;
        }
        return true;
    }

    /**
     * Stores into the first null slot, so a null text leaves the slot free; a full table drops the
     * message.
     */
    public final void addMessage(String text, int type) {
        scanIndex = 0;
        while (scanIndex < messages.length) {
            if (messages[scanIndex] == null) {
                messages[scanIndex] = text;
                messageTypes[scanIndex] = (byte) type;
                return;
            }
            scanIndex++;
        }
    }

    /**
     * A slot counts as free while its value is zero. An action added with value 0 therefore leaves
     * the slot open for the next add, and a full table drops the action.
     */
    public final void addAction(int id, int value) {
        scanIndex = 0;
        while (scanIndex < actionIds.length) {
            if (actionValues[scanIndex] == 0) {
                actionIds[scanIndex] = (short) id;
                actionValues[scanIndex] = (short) value;
                return;
            }
            scanIndex++;
        }
    }

    /**
     * Values are cast to byte, so numbers above 127 wrap to negatives.
     */
    public final void setMap(int mapId, int x, int y) {
        this.mapId = (byte) mapId;
        this.mapX = (byte) x;
        this.mapY = (byte) y;
    }

    /**
     * Each row is laid out as tile, x, y, decor, map flag. There is no capacity check, so
     * callers must not add more rows than tileChanges holds.
     */
    public final void addTileChange(int tile, int x, int y, int decor, int mapFlag) {
        tileChanges[tileChangeCount][0] = (byte) tile;
        tileChanges[tileChangeCount][1] = (byte) x;
        tileChanges[tileChangeCount][2] = (byte) y;
        tileChanges[tileChangeCount][3] = (byte) decor;
        tileChanges[tileChangeCount][4] = (byte) mapFlag;
        tileChangeCount++;
    }

    public final void setEnemies(int enemy0, int enemy1, int enemy2) {
        enemyIds[0] = (byte) enemy0;
        enemyIds[1] = (byte) enemy1;
        enemyIds[2] = (byte) enemy2;
    }

    // Condition keys: below 1000 test a flag, 1000s require an item count, 3000s require fewer items.
    public final boolean meetsConditions(GameCanvas game) {
        if (conditions == null) return true;
        scanIndex = 0;
        while (scanIndex < conditions.length) {
            if (conditions[scanIndex][0] != 0) {
                switch (conditions[scanIndex][0] / 1000) {
                    case 0:
                        if (game.flagBytes[conditions[scanIndex][0]] != conditions[scanIndex][1]) return false;
                        break;
                    case 1:
                        if (game.itemStats[conditions[scanIndex][0] - 1000][0] < conditions[scanIndex][1]) return false;
                        break;
                    case 3:
                        if (game.itemStats[conditions[scanIndex][0] - 3000][0] >= conditions[scanIndex][1]) return false;
                        break;
                }
            }
            scanIndex++;
        }
        return true;
    }

    // Steps the event: messages, rewards, battle, effects, then map change and chained event.
    public final void update(GameCanvas game, Graphics g) {
        // States run 0, 1 and 2 for messages and rewards, then 3 and 5 to apply effects, then 4
        // and 6. State 5 must come before 4 because it sets exitType.
        switch (state) {
            case 0:
                // eventActive stays true from here until state 6 clears it.
                game.eventActive = true;
                messageIndex = 0;
                rewardShown = 0;
                state = 1;
                game.pendingKey = 8888;
                break;

            case 1:
                // State 2 is set before a message is shown, so later calls wait in state 2 until
                // the box closes and then return here with messageIndex already past that message.
                // Null entries are skipped without waiting.
                while (messageIndex < messages.length) {
                    state = 2;
                    if (messages[messageIndex] != null) {
                        game.showMessage(messages[messageIndex], messageTypes[messageIndex]);
                        messageIndex++;
                        return;
                    }
                    messageIndex++;
                }
                // rewardShown stops the summary from being built again once its message closes and
                // control comes back here.
                if (rewardShown == 0) {
                    String gained = "\u5f97\u5230";
                    scanIndex = 0;
                    while (scanIndex < actionValues.length) {
                        // Only item ids 1000 to 1059 with a positive amount add a line with the
                        // item's name and count, and id 1099 appends the gold amount.
                        if (actionValues[scanIndex] > 0 && actionIds[scanIndex] - 1000 >= 0 && actionIds[scanIndex] - 1000 < 60) {
                            gained = gained + game.itemNames[actionIds[scanIndex] - 1000][0] + 'X' + actionValues[scanIndex] + '\n';
                        }
                        if (actionIds[scanIndex] - 1000 == 99) {
                            gained = gained + actionValues[scanIndex] + "\u91d1\u5e01";
                        }
                        scanIndex++;
                    }
                    // The prefix string is two characters long, so a longer string means at least
                    // one reward was appended. With no rewards, no message is shown.
                    if (gained.length() > 2) {
                        state = 2;
                        game.showMessage(gained, -1);
                        rewardShown = 1;
                        return;
                    }
                }
                // An enemy id below 3, including the default -1, means no enemy. Values of 3 or more
                // are passed to addEnemy in one batch.
                if (enemyIds[0] < 3 && enemyIds[1] < 3 && enemyIds[2] < 3) {
                    state = 3;
                } else {
                    // The battle slots are reset before the enemies are added and the battle is
                    // started. State 3 then waits while the game stays in STATE_BATTLE.
                    game.resetBattleSlots();
                    scanIndex = 0;
                    while (scanIndex < 3) {
                        if (enemyIds[scanIndex] >= 3) game.addEnemy(enemyIds[scanIndex]);
                        scanIndex++;
                    }
                    game.startBattle();
                    state = 3;
                }
                break;

            case 2:
                // Each call waits here until the game reports no open message, then resumes the
                // message loop.
                if (!game.hasMessage) {
                    state = 1;
                }
                break;

            case 3:
                // Returns while the battle is still running, so effects apply only after it ends.
                if (game.screenState == game.STATE_BATTLE) return;
                state = 5;
                break;

            case 4:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Every exit type leads to state 6. Only type 12 sets exitFlag above 64, which
                // sends the game to the menu in state 6.
                switch (exitType) {
                    case 12:
                        state = 6;
                        exitFlag = 65;
                        break;
                    default:
                        state = 6;
                        break;
                }
                break;

            case 5:
                scanIndex = 0;
                // Flag writes come first, then actions, then tile edits, all within this single
                // call.
                while (scanIndex < flagValues.length) {
                    if (flagValues[scanIndex][0] != 0) {
                        game.flagBytes[flagValues[scanIndex][0]] = (byte) flagValues[scanIndex][1];
                    }
                    scanIndex++;
                }
                scanIndex = 0;
                while (scanIndex < actionIds.length) {
                    if (actionValues[scanIndex] != 0) {
                        // Action ids are grouped by thousands: ids in the 1000s handle items, gold
                        // and special commands, and ids in the 2000s set encounter data. Any other
                        // id is ignored.
                        switch (actionIds[scanIndex] / 1000) {
                            case 1:
                                switch (actionIds[scanIndex] - 1000) {
                                    case 68:
                                        // The shop receives this event's actionValues array
                                        // itself, not a copy, and the screen switches to state 4.
                                        game.shopStock = actionValues;
                                        game.screenState = 4;
                                        game.subState = 0;
                                        break;
                                    case 69:
                                        // For id 1069 the value selects a command rather than an
                                        // amount.
                                        switch (actionValues[scanIndex]) {
                                            case 1:
                                            // Values 1 and 2 pick a hero row and set its column 0
                                            // to 1. The loop raises column 1 to one below hero 0's
                                            // column 1, adding columns 10 to 15 onto columns 4 to
                                            // 9 at each step. Example: hero 0 at 10 and this hero
                                            // at 3 give stepCount 6, so the hero ends at 9. If the
                                            // hero is already at or above that value, stepCount is
                                            // 0 or less and nothing grows.
                                            case 2:
                                                game.heroStats[actionValues[scanIndex]][0] = 1;
                                                stepCount = game.heroStats[0][1] - game.heroStats[actionValues[scanIndex]][1] - 1;
                                                counter = 0;
                                                while (counter < stepCount) {
                                                    game.heroStats[actionValues[scanIndex]][1]++;
                                                    innerIndex = 4;
                                                    while (innerIndex < 10) {
                                                        game.heroStats[actionValues[scanIndex]][innerIndex] += game.heroStats[actionValues[scanIndex]][innerIndex + 6];
                                                        innerIndex++;
                                                    }
                                                    counter++;
                                                }
                                                // heroExp is read from expTable at column 1 minus 2;
                                                // a column value below 2 leaves heroExp unchanged.
                                                if (game.heroStats[actionValues[scanIndex]][1] - 2 >= 0) {
                                                    game.heroExp[actionValues[scanIndex]] = game.expTable[game.heroStats[actionValues[scanIndex]][1] - 2];
                                                }
                                                // After the growth, columns 2 and 3 are refilled
                                                // from columns 4 and 5.
                                                game.heroStats[actionValues[scanIndex]][2] = game.heroStats[actionValues[scanIndex]][4];
                                                game.heroStats[actionValues[scanIndex]][3] = game.heroStats[actionValues[scanIndex]][5];
                                                break;

                                            case 3:
                                                // Value 3 sets column 0 of hero row 1 back to 0.
                                                game.heroStats[1][0] = 0;
                                                break;

                                            case 10:
                                            case 11:
                                            case 12:
                                                // Records the exit type for state 4 and clears
                                                // exitFlag, so only a later state-4 pass with type
                                                // 12 sends the game to the menu.
                                                exitType = (byte) actionValues[scanIndex];
                                                exitFlag = 0;
                                                break;

                                            case 88:
                                                // Value 88 copies columns 4 and 5 into columns 2 and
                                                // 3 for all three hero rows.
                                                counter = 0;
                                                while (counter < 3) {
                                                    game.heroStats[counter][2] = game.heroStats[counter][4];
                                                    game.heroStats[counter][3] = game.heroStats[counter][5];
                                                    counter++;
                                                }
                                                break;
                                        }
                                        break;
                                    case 99:
                                        game.gold += actionValues[scanIndex];
                                        break;
                                    default:
                                        // Any other id in the 1000s adds its value to that item's
                                        // count at index id minus 1000, so a negative value
                                        // removes items.
                                        game.itemStats[actionIds[scanIndex] - 1000][0] += actionValues[scanIndex];
                                        break;
                                }
                                break;
                            case 2:
                                switch (actionIds[scanIndex] - 2000) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        // Ids 2000 to 2002 set the three encounter pool entries.
                                        game.encounterPool[actionIds[scanIndex] - 2000] = (byte) actionValues[scanIndex];
                                        break;
                                    case 10:
                                        game.encounterPoolSize = (byte) actionValues[scanIndex];
                                        break;
                                    case 11:
                                        // Stored value times ten, so 5 gives a chance of 50 per mille.
                                        game.encounterChance = (short) (actionValues[scanIndex] * 10);
                                        break;
                                }
                                break;
                        }
                    }
                    scanIndex++;
                }
                scanIndex = 0;
                while (scanIndex < tileChangeCount) {
                    // The map arrays are indexed by x and then y, matching the layout used in
                    // addTileChange.
                    game.mapTiles[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][0];
                    game.mapDecor[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][3];
                    game.mapFlags[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][4];
                    scanIndex++;
                }
                state = 4;
                break;

            case 6:
                if (mapId > 0) {
                    game.playerX = mapX;
                    game.playerY = mapY;
                    game.enterMap(mapId);
                }
                // State and eventActive are cleared before the chained event runs. This event can
                // then start again from state 0, and the chained event's first call turns
                // eventActive back on if that event is at state 0.
                state = 0;
                game.eventActive = false;
                if (nextEventId >= 0) {
                    scanIndex = 0;
                    // Only the first event whose eventId equals nextEventId is run, once, right
                    // away, and is made the active event.
                    while (scanIndex < game.mapEventCount) {
                        if (game.mapEvents[scanIndex].eventId == nextEventId) {
                            game.activeEventIndex = (byte) scanIndex;
                            game.mapEvents[scanIndex].update(game, g);
                            break;
                        }
                        scanIndex++;
                    }
                }
                // The menu switch is checked after the chained event has run, so it takes effect
                // over whatever that event set up in its first call.
                if (exitFlag > 64) {
                    game.clearMapData();
                    game.screenState = game.STATE_MENU;
                    game.subState = 0;
                }
                break;
        }
    }

    /**
     * Writes the same tile edits as state 5, but only when matchesFlags holds, so an event with no
     * flag table never applies them here.
     */
    public final void applyTileChanges(GameCanvas game) {
        if (matchesFlags(game)) {
            scanIndex = 0;
            while (scanIndex < tileChangeCount) {
                game.mapTiles[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][0];
                game.mapDecor[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][3];
                game.mapFlags[tileChanges[scanIndex][1]][tileChanges[scanIndex][2]] = tileChanges[scanIndex][4];
                scanIndex++;
            }
        }
    }
}
