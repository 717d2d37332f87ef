/*
 * Runs a city-building and shop-management game. handleKey turns key codes into actions according
 * to the integer state: 0 is the map, 1 is loading, 2 to 11 are menus and shop panels, 12 is the
 * scrolling story pages and 13 is a screen owned by Main.game. handleKeyUpdate advances the
 * economy, countdowns, daily events and a scripted tutorial on each tick. paintScene draws each
 * frame and also finishes slides and panel transitions. Research and staff arrays read 0 as ready,
 * 2 as finished and above 2 as counting down, with 1 marking a locked staff or training slot.
 * Panels close through a frameCloseRequested/frameReady handshake, and saveGame and loadGame
 * stream the same fields in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import J2ME.KeyListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most data arrays used here are inherited rather than declared in this class: buildingGroups,
 * shelf and price tables, durations, names, cash and the frame fields. The fields declared at the
 * end hold the UI, flow and animation state.
 */
public final class CityGame extends GameView implements KeyListener {
  /**
   * True while messageBox holds a story message. During that time handleKey drops every key except
   * a confirm key that arrives after messageBox.isClosed(), and paintScene draws the box in place
   * of the soft-key buttons.
   */
  private boolean messagePending;
  /**
   * The single generator behind randomInt, used for the loading tip, the shelf that sells each
   * hour, and daily event rolls.
   */
  private Random random = new Random();

  /**
   * Dispatches one key code. The guards before the switch run in priority order: an open
   * non-persistent message, the story page screen, the tutorial overlay, a building under
   * construction, and finally a pending story message. Only after all of them does state choose
   * the handler. Code 1000 is a synthetic release that stops continuous movement. The digit codes
   * 50, 52, 53, 54 and 56 mirror the codes -1, -3, -5, -4 and -2 throughout.
   */
  public final void handleKey(int i) {
    // A shown message swallows the key. With helpOpen set, the key goes to handleHelpKey;
    // otherwise a confirm key zeroes messageTimer.
    if (messageVisible && !messagePersistent) {
      if (helpOpen) {
        handleHelpKey(i);
        return;
      }
      if (i == -5 || i == 53) {
        messageTimer = 0;
      }
      return;
    }
    // On the story pages, the right soft key pushes creditsY far above the screen. drawCredits
    // then treats the page as finished on its next frame with lines.
    if (state == 12) {
      if (i == -7) {
        creditsY = -10000;
      }
      return;
    }
    // overlayShown is set during the opening camera pan and is cleared in paintScene once a
    // message box is drawn. Until then every key is ignored.
    if (overlayShown) {
      return;
    }
    // While a building is under construction, the map accepts only the release code 1000 and the
    // right soft key; any other key shows message 0. The next test also blocks the right soft key
    // before winStage, so during the tutorial only 1000 gets through.
    if (i != 1000 && buildingPending >= 0 && i != -7 && state == 0) {
      showMessage(0);
      return;
    }
    if (i != 1000 && buildingPending >= 0 && stage < winStage && state == 0) {
      showMessage(0);
      return;
    }
    // A pending story message is dismissed only by a confirm key once the box reports it is
    // closed. Every other key is dropped until then.
    if (messagePending) {
      if ((i == 53 || i == -5) && messageBox.isClosed()) {
        messagePending = false;
      }
      return;
    }
    switch (state) {
      case 0:
        switch (i) {
          // On the map, the right soft key repeats the current hint during the listed tutorial
          // steps. Otherwise it opens the options panel from the menu bar, or backs out of the
          // current mode: the build panel slides away through panelClosing, and the statistics
          // frame closes through the frame handshake.
          case -7:
            if (stage == 9 || stage == 12 || stage == 15 || stage == 16
                || stage == 27 || stage == 29) {
              showMessage(hintMessage);
            } else if (menuMode == -1) {
              menuOpening = true;
              frameCloseRequested = false;
              state = 2;
              setButtons(false, 0, 1);
            } else if (menuMode == 0) {
              setButtons(true, -1, -1);
              menuOpening = false;
              menuMode = -1;
            } else if (menuMode == 1) {
              setButtons(true, 0, 1);
              panelClosing = true;
            } else if (menuMode == 2) {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          // First sets Main.game.panelMode to 3. After the tutorial, if Main.game.isReady() is
          // false, it switches to state 13; in every other case the key is replayed as a confirm.
          case -6:
            if (menuMode == -1) {
              Main.game.panelMode = 3;
              if (stage >= winStage && !Main.game.isReady()) {
                Main.game.panelMode = 0;
                state = 13;
                return;
              }
              handleKey(-5);
              return;
            }
            handleKey(-5);
            return;

          case -5:
          case 53:
            // From the menu bar, confirm starts the bar sliding away and sets menuSelectPending.
            // paintScene applies menuIndex as menuMode once the bar is off screen. Tutorial steps
            // first check that the required item was chosen.
            if (menuMode == -1) {
              // Steps 15 and 29 require the management item (index 0). Choosing it puts the cursor
              // at the view centre, which is the camera position plus half of the 240 by 320
              // screen, and shows the guide arrows.
              if (stage == 15 || stage == 29) {
                if (menuIndex != 0) {
                  showMessage(26);
                  return;
                }
                camera.cursorX = camera.x + 120;
                camera.cursorY = camera.y + 160;
                arrowsShown = true;
                if (stage == 15) {
                  hintMessage = 27;
                  showMessage(27);
                } else {
                  hintMessage = 53;
                  showMessage(53);
                }
              }
              // Steps 9, 12 and 27 require the build item (index 1). They point the carousel hint
              // (effect type 2) at tile 0, 4 or 9 respectively.
              if (stage == 9 || stage == 12 || stage == 27) {
                if (stage == 9 && menuIndex != 1
                    || stage == 12 && menuIndex != 1
                    || stage == 27 && menuIndex != 1) {
                  showMessage(23);
                  return;
                }
                if (stage == 9) {
                  setEffect(2, 0, 0);
                } else if (stage == 12) {
                  setEffect(2, 4, 0);
                } else {
                  setEffect(2, 9, 0);
                }
              }
              menuOpening = true;
              menuSelectPending = true;
            } else if (menuMode == 0) {
              // Management mode hit-tests the cursor against each built tile from firstShopIndex
              // on. Tiles are drawn anchored at bottom centre, so the box runs from a third of the
              // image width left of the anchor to a quarter right, and from the image top down to
              // 20 px above the anchor. For a 60 by 90 image at (217, 300), cursorX must lie
              // strictly between 197 and 232, and cursorY strictly between 210 and 280.
              for (int tile = firstShopIndex; tile < tileCount; tile++) {
                if (buildingGroups[tile] != 2) {
                  continue;
                }
                // Tiles below firstShopIndex share slot 0 of buildingSlotImages. The same ternary
                // appears wherever a slot image is looked up.
                int width = buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0]
                    .getWidth();
                int height = buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0]
                    .getHeight();
                if (camera.cursorX > tilePositions[tile][0] - width / 3
                    && camera.cursorX < tilePositions[tile][0] + width / 4
                    && camera.cursorY > tilePositions[tile][1] - height
                    && camera.cursorY < tilePositions[tile][1] - 20) {
                  // Step 29 accepts only tile 9 and shows message 54 for any other building.
                  if (stage == 29 && tile != 9) {
                    showMessage(54);
                    break;
                  }
                  hoverTile = tile;
                  setButtons(false, 0, 1);
                  // Tiles 9, 10 and 11 open the plan, tech and training panels (states 9, 10 and
                  // 11). Any other hit opens the shop action list in state 5 with the first action
                  // selected.
                  if (hoverTile > 8) {
                    switch (hoverTile - 9) {
                      case 0:
                        clearTextCache();
                        state = 9;
                        break;

                      case 1:
                        clearTextCache();
                        state = 10;
                        break;

                      case 2:
                        clearTextCache();
                        state = 11;
                        break;
                    }
                    break;
                  }
                  shopAction = 0;
                  state = 5;
                  break;
                }
              }

              // Hovering the required tile advances steps 15 and 29. It also hides the guide
              // arrows and drops their images, which reload on next use.
              if (stage == 15 && hoverTile == 4 || stage == 29
                  && hoverTile == 9) {
                stage++;
                arrowsShown = false;
                arrowImages = null;
              }
            } else if (menuMode == 1) {
              // Build carousel confirm, checked in this order: the tutorial's required tile,
              // locked (1, message 10), already built (2, message 8), tiles 2 and 3 needing the
              // tile before them built (message 39 or 40), then cash. Passing only reserves the
              // tile in buildingPending and slides the panel away. The cost is charged in
              // drawConstruction when the work finishes.
              if (stage == 9 || stage == 12 || stage == 27) {
                if (stage == 9 && selectedTile != 0) {
                  showMessage(24);
                  return;
                }
                if (stage == 12 && selectedTile != 4) {
                  showMessage(25);
                  return;
                }
                if (stage == 27 && selectedTile != 9) {
                  showMessage(52);
                  return;
                }
              }
              if (buildingGroups[selectedTile] == 1) {
                showMessage(10);
                return;
              }
              if (buildingGroups[selectedTile] == 2) {
                showMessage(8);
                return;
              }
              if (selectedTile > 1 && selectedTile < 4
                  && buildingGroups[selectedTile - 1] < 2) {
                showMessage(39 + selectedTile - 2);
                return;
              }
              if (cash < buildingCosts[selectedTile]) {
                showMessage(3);
                return;
              } else {
                setButtons(true, 0, 1);
                panelClosing = true;
                buildingPending = selectedTile;
                return;
              }
            }
            break;

          // This key and the digit 6 move to the next menu item with wrap on the menu bar, set
          // cursorDir 3 in management mode, start a carousel scroll, or page the statistics.
          // statScroll stops at 8 so the four columns never pass month 12.
          case -4:
          case 54:
            if (menuMode == -1) {
              menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
            } else if (menuMode == 0) {
              cursorDir = 3;
            } else if (menuMode == 1) {
              // A scroll already in progress (0 or 1) is not replaced. paintScene sets
              // scrollDirection back to -1 when the 44 px slide ends.
              if (scrollDirection < 0) {
                scrollDirection = 0;
              }
            } else if (menuMode == 2 && statScroll < 8) {
              statScroll++;
            }
            break;

          case -3:
          case 52:
            if (menuMode == -1) {
              menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
            } else if (menuMode == 0) {
              cursorDir = 2;
            } else if (menuMode == 1) {
              if (scrollDirection < 0) {
                scrollDirection = 1;
              }
            } else if (menuMode == 2 && statScroll > 0) {
              statScroll--;
            }
            break;

          // Codes -2 and -1 also cycle the menu bar. In management mode they set cursorDir 1 or 0
          // for camera.update.
          case -2:
          case 56:
            if (menuMode == -1) {
              menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
            } else if (menuMode == 0) {
              cursorDir = 1;
            }
            break;

          case -1:
          case 50:
            if (menuMode == -1) {
              menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
            } else if (menuMode == 0) {
              cursorDir = 0;
            }
            break;

          // The release code stops the cursor, because camera.update reads cursorDir on every map
          // tick.
          case 1000:
            cursorDir = -1;
            break;
        }
        break;

      // Options panel (state 2). The right soft key either cancels the exit confirmation or closes
      // the frame with popupIndex 0, so drawOptionPanel returns to the map.
      case 2:
        switch (i) {
          case -7:
            if (exitConfirm) {
              exitConfirm = false;
              state = 2;
              setButtons(false, 0, 1);
            } else {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
              popupIndex = 0;
            }
            break;

          // With exitConfirm shown, the left soft key leaves through Main.game.openScreen(3).
          // Otherwise any confirm closes the frame, and drawOptionPanel acts on popupIndex once
          // the close completes.
          case -6:
          case -5:
          case 53:
            if (exitConfirm && i == -6) {
              exitConfirm = false;
              Main.game.openScreen(3);
            } else {
              frameCloseRequested = true;
              frameReady = false;
              setButtons(true, 0, 1);
            }
            break;

          // The five option entries wrap between 0 and 4.
          case -2:
          case 56:
            popupIndex = popupIndex < 4 ? popupIndex + 1 : 0;
            break;

          case -1:
          case 50:
            popupIndex = popupIndex > 0 ? popupIndex - 1 : 4;
            break;
        }
        break;

      case 3:
        handleOptionKey(i);
        break;

      case 4:
        handleHelpKey(i);
        break;

      case 5:
        handleShopActionKey(i);
        break;

      // Goods panel (state 6) has three levels in listMode: 0 picks a shelf, 1 picks a product for
      // an empty shelf, and 2 is the quantity popup that pays and stocks.
      case 6:
        switch (i) {
          // Backs out one level, except at tutorial step 18, where it repeats the hint instead.
          case -7:
            if (stage == 18) {
              showMessage(29);
            } else if (listMode > 0) {
              listMode = 0;
            } else {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -6:
          case -5:
          case 53:
            // Keys are ignored until the frame animation reports frameReady.
            if (!frameReady) {
              break;
            }
            if (listMode == 0) {
              // Shelves at or beyond shelfCount are locked (message 12). A stocked shelf skips the
              // product picker and restocks the same product, capped so that stock plus purchase
              // equals purchaseAmount; for example, purchaseAmount 20 with 7 in stock allows at
              // most 13.
              if (listCursor > shelfCount - 1) {
                showMessage(12);
                return;
              }
              if (shelfStock[hoverTile - firstShopIndex][listCursor] > 0) {
                listIndex = shelfGoods[hoverTile - firstShopIndex][listCursor];
                clearTextCache();
                listMode = 2;
                popupSlide = 0;
                purchaseMax = purchaseAmount
                    - shelfStock[hoverTile - firstShopIndex][listCursor];
                purchaseQty = purchaseMax;
                break;
              }
              listMode = 1;
              listIndex = 0;
              break;
            }
            if (listMode == 1) {
              // Products at or past goodsUnlocked for this shop are locked (message 13). A product
              // already stocked on another shelf is refused (message 34), so one product is never
              // on two stocked shelves.
              if (listIndex > goodsUnlocked[hoverTile - firstShopIndex] - 1) {
                showMessage(13);
                return;
              }
              boolean flag = false;
              for (int shelf = 0; shelf < 3; shelf++) {
                if (shelfStock[hoverTile - firstShopIndex][shelf] > 0
                    && shelfGoods[hoverTile - firstShopIndex][shelf] == listIndex) {
                  flag = true;
                  break;
                }
              }

              if (flag) {
                showMessage(34);
                return;
              }
              if (stage == 18 && listIndex != 0) {
                showMessage(57);
                return;
              }
              clearTextCache();
              listMode = 2;
              popupSlide = 0;
              purchaseMax = purchaseAmount;
              purchaseQty = purchaseMax;
              break;
            }
            // The total is purchaseQty times unit cost times costRate, divided by 100 once at the
            // end. For example, 10 units at 12 with costRate 95 give 11400 / 100 = 114. The same
            // total is charged, added to the shop's spend and added to monthly column 1.
            if (cash < purchaseQty
                * goodsCosts[hoverTile - firstShopIndex][listIndex] * costRate / 100) {
              showMessage(3);
              return;
            }
            changeCash(false, purchaseQty
                * goodsCosts[hoverTile - firstShopIndex][listIndex] * costRate / 100);
            addShopReport(hoverTile - firstShopIndex, 1, purchaseQty
                * goodsCosts[hoverTile - firstShopIndex][listIndex] * costRate / 100);
            addMonthlyReport(0, 1, purchaseQty
                * goodsCosts[hoverTile - firstShopIndex][listIndex] * costRate / 100);
            // Adding to the stock and rewriting the product covers both cases: a restock keeps the
            // same product, and an empty shelf started at 0.
            shelfStock[hoverTile - firstShopIndex][listCursor] += purchaseQty;
            shelfGoods[hoverTile - firstShopIndex][listCursor] = listIndex;
            listMode = 0;
            // Step 18 is the goods tutorial; one purchase advances it and closes the panel.
            if (stage == 18) {
              stage++;
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          // In the popup, the arrow keys only set scrollRequest. drawGoodsList applies it once per
          // frame until the release code clears it.
          case -4:
          case 54:
            if (listMode == 0) {
              listCursor = listCursor < shelfCount - 1 ? listCursor + 1 : 0;
            } else if (listMode == 1) {
              listIndex = listIndex < 4 ? listIndex + 1 : 0;
            } else {
              scrollRequest = 1;
            }
            break;

          case -3:
          case 52:
            if (listMode == 0) {
              listCursor = listCursor > 0 ? listCursor - 1 : shelfCount - 1;
            } else if (listMode == 1) {
              listIndex = listIndex > 0 ? listIndex - 1 : 4;
            } else {
              scrollRequest = 0;
            }
            break;

          case 1000:
            scrollRequest = -1;
            break;
        }
        break;

      // Staff panel (state 7): three hire types per shop, selected with staffIndex.
      case 7:
        switch (i) {
          case -7:
            if (stage == 21) {
              showMessage(31);
            } else {
              setButtons(true, 3, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -6:
          case -5:
          case 53:
            if (!frameReady) {
              break;
            }
            // Each staffTimers slot holds 1 when locked, 0 when free, or the hire's remaining
            // hourly ticks when above 2. The hourly loop resets it to 0 when it reaches 2. Only
            // one hire may run per shop (message 5).
            if (staffTimers[hoverTile - firstShopIndex][staffIndex] == 1) {
              showMessage(14);
              return;
            }
            if (staffTimers[hoverTile - firstShopIndex][staffIndex] >= 2) {
              showMessage(2);
              return;
            }
            if (staffTimers[hoverTile - firstShopIndex][0] > 2
                || staffTimers[hoverTile - firstShopIndex][1] > 2
                || staffTimers[hoverTile - firstShopIndex][2] > 2) {
              showMessage(5);
              return;
            }
            // Hire price and duration are scaled by staffCostRate and staffTimeRate, both
            // percentages that training changes. A price of 500 at rate 80 costs 400, and a
            // duration of 100 at rate 150 lasts 150 hourly ticks.
            if (cash < staffPrices[hoverTile - firstShopIndex][staffIndex]
                * staffCostRate / 100) {
              showMessage(3);
              return;
            }
            changeCash(false, staffPrices[hoverTile - firstShopIndex][staffIndex]
                * staffCostRate / 100);
            addShopReport(hoverTile - firstShopIndex, 1, staffPrices[hoverTile - firstShopIndex][staffIndex]
                * staffCostRate / 100);
            addMonthlyReport(0, 2, staffPrices[hoverTile - firstShopIndex][staffIndex]
                * staffCostRate / 100);
            staffTimers[hoverTile - firstShopIndex][staffIndex] = staffDurations[hoverTile
                - firstShopIndex][staffIndex]
                * staffTimeRate
                / 100;
            // The traffic bonus is taken off again when the timer runs out in handleKeyUpdate or
            // the shop is demolished, so add and remove must stay paired.
            shopTraffic[hoverTile - firstShopIndex] += staffBonus[hoverTile
                - firstShopIndex][staffIndex];
            if (stage == 21) {
              stage++;
              setButtons(true, 3, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -4:
          case 54:
            staffIndex = staffIndex < 2 ? staffIndex + 1 : 0;
            clearTextCache();
            break;

          case -3:
          case 52:
            staffIndex = staffIndex > 0 ? staffIndex - 1 : 2;
            clearTextCache();
            break;
        }
        break;

      // Promotion panel (state 8): ten promotions in a 5 by 2 grid, indexed row * 2 + col.
      case 8:
        switch (i) {
          case -7:
            if (stage == 24) {
              showMessage(33);
            } else {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -6:
          case -5:
          case 53:
            if (!frameReady) {
              break;
            }
            // shopPromotion[shop] holds the running promotion id (-1 when none) and its remaining
            // hourly ticks. The checks run in this order: this promotion is already running (4),
            // locked by tech (11), another one is running (5), unusable here (50), not enough cash
            // (3), the tutorial wants index 0 (36).
            if (shopPromotion[hoverTile - firstShopIndex][0] == promotionIndex) {
              showMessage(4);
              return;
            }
            if (promotionLocked[promotionIndex] == 1) {
              showMessage(11);
              return;
            }
            if (shopPromotion[hoverTile - firstShopIndex][0] >= 0) {
              showMessage(5);
              return;
            }
            // A bonus of exactly 1 marks a promotion as unusable for this shop. The same test
            // greys it out in drawPromotionList.
            if (promotionBonus[promotionIndex][hoverTile - firstShopIndex] == 1) {
              showMessage(50);
              return;
            }
            if (cash < promotionPrices[promotionIndex]) {
              showMessage(3);
              return;
            }
            if (stage == 24 && promotionIndex != 0) {
              showMessage(36);
              return;
            }
            // Only the duration is scaled, by promotionTimeRate; the price is charged as listed.
            shopPromotion[hoverTile - firstShopIndex][0] = promotionIndex;
            shopPromotion[hoverTile - firstShopIndex][1] = promotionDurations[promotionIndex]
                * promotionTimeRate / 100;
            changeCash(false, promotionPrices[promotionIndex]);
            addShopReport(hoverTile - firstShopIndex, 1, promotionPrices[promotionIndex]);
            addMonthlyReport(0, 3, promotionPrices[promotionIndex]);
            shopTraffic[hoverTile - firstShopIndex] += promotionBonus[promotionIndex][hoverTile
                - firstShopIndex];
            if (stage == 24) {
              stage++;
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -4:
          case 54:
            // Left and right step through all ten with wrap. Up and down jump a row (two entries)
            // and stop at the grid edge.
            promotionIndex = promotionIndex < 9 ? promotionIndex + 1 : 0;
            clearTextCache();
            break;

          case -3:
          case 52:
            promotionIndex = promotionIndex > 0 ? promotionIndex - 1 : 9;
            clearTextCache();
            break;

          case -2:
          case 56:
            promotionIndex = promotionIndex < 8 ? promotionIndex + 2 : promotionIndex;
            clearTextCache();
            break;

          case -1:
          case 50:
            promotionIndex = promotionIndex > 1 ? promotionIndex - 2 : promotionIndex;
            clearTextCache();
            break;
        }
        break;

      // Plan panel (state 9): nine plans in a 3 by 3 grid. When a plan finishes, the hourly loop
      // makes a building buildable.
      case 9:
        switch (i) {
          case -7:
            // At step 30 the panel refuses to close unless plan 0 is already finished. Starting
            // the plan moves the tutorial on to step 31.
            if (stage == 30 && planResearch[0] != 2) {
              showMessage(55);
            } else {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -6:
          case -5:
          case 53:
            // The checks run in this order: this plan is running (7), another plan is running
            // (35), already finished (6), missing prerequisites (37), then cash (3). As a result,
            // only one plan runs at a time.
            if (planResearch[planIndex] > 2) {
              showMessage(7);
              return;
            }
            if (findRunningResearch(0) >= 0) {
              showMessage(35);
              return;
            }
            if (planResearch[planIndex] == 2) {
              showMessage(6);
              return;
            }
            if (!hasPrerequisites(planIndex)) {
              showMessage(37);
              return;
            }
            if (cash < planPrices[planIndex]) {
              showMessage(3);
              return;
            }
            if (stage == 30) {
              stage++;
            }
            changeCash(false, planPrices[planIndex]);
            addMonthlyReport(0, 4, planPrices[planIndex]);
            // The countdown starts at duration * researchTimeRate / 100, so a rate of 70 turns 200
            // into 140 hourly ticks. uiImages[11] takes this plan's icon for the HUD indicator.
            planResearch[planIndex] = planDurations[planIndex]
                * researchTimeRate / 100;
            uiImages[11] = ghyImages[5 + planIndex];
            break;

          case -4:
          case 54:
            // Left and right wrap over 0..8. Up and down step by three and stop at the grid edge.
            planIndex = planIndex < 8 ? planIndex + 1 : 0;
            clearTextCache();
            break;

          case -3:
          case 52:
            planIndex = planIndex > 0 ? planIndex - 1 : 8;
            clearTextCache();
            break;

          case -2:
          case 56:
            planIndex = planIndex < 6 ? planIndex + 3 : planIndex;
            clearTextCache();
            break;

          case -1:
          case 50:
            planIndex = planIndex > 2 ? planIndex - 3 : planIndex;
            clearTextCache();
            break;
        }
        break;

      // Tech panel (state 10). Rows differ in length (techResearch[row].length), and entries are
      // drawn four to a line.
      case 10:
        switch (i) {
          case -7:
            // The tech screen has two levels: techMode 0 picks a row (category) and techMode 1 picks
            // an entry within it.
            if (techMode == 1) {
              techCol = 0;
              techMode = 0;
            } else {
              setButtons(true, 0, 1);
              frameCloseRequested = true;
              frameReady = false;
            }
            break;

          case -6:
          case -5:
          case 53:
            if (techMode == 0) {
              techMode = 1;
              techCol = 0;
            } else {
              // Same order of checks as the plan panel. Entry (2, 5) also needs shelfCount to be
              // exactly 2, so it can only follow entry (2, 4), which sets shelfCount to 2.
              if (techResearch[techRow][techCol] > 2) {
                showMessage(7);
                return;
              }
              if (findRunningResearch(1) >= 0) {
                showMessage(35);
                return;
              }
              if (techResearch[techRow][techCol] == 2) {
                showMessage(6);
                return;
              }
              if (techRow == 2 && techCol == 5 && shelfCount != 2) {
                showMessage(41);
                return;
              }
              if (cash < techPrices[techRow][techCol]) {
                showMessage(3);
                return;
              }
              changeCash(false, techPrices[techRow][techCol]);
              addMonthlyReport(0, 4, techPrices[techRow][techCol]);
              techResearch[techRow][techCol] = techDurations[techRow][techCol]
                  * researchTimeRate / 100;
              // Tech icons are stored at kyImages[13 + col + row*5], matching drawTechList.
              uiImages[12] = kyImages[13 + techCol + techRow * 5];
            }
            break;

          case -4:
          case 54:
            // In row mode, left and right change the row and reset the column. In entry mode, they
            // walk the row with wrap.
            if (techMode == 0) {
              techRow = techRow < 2 ? techRow + 1 : 0;
              techCol = 0;
            } else if (techMode == 1) {
              techCol = techCol < techResearch[techRow].length - 1 ? techCol + 1 : 0;
            }
            clearTextCache();
            break;

          case -3:
          case 52:
            if (techMode == 0) {
              techRow = techRow > 0 ? techRow - 1 : 2;
              techCol = 0;
            } else if (techMode == 1) {
              techCol = techCol > 0 ? techCol - 1 : techResearch[techRow].length - 1;
            }
            clearTextCache();
            break;

          case -2:
          case 56:
            if (techMode == 1) {
              // Down jumps four entries, one drawn line, only when the target exists. In a row of
              // 6 entries, column 1 goes to 5 but column 2 stays.
              techCol = techCol < 4 && techCol + 4 < techResearch[techRow].length ? techCol + 4
                  : techCol;
              clearTextCache();
            }
            break;

          case -1:
          case 50:
            if (techMode == 1) {
              // Moving up subtracts 4, the reverse of moving down.
              techCol = techCol > 3 ? techCol - 4 : techCol;
              clearTextCache();
            }
            break;
        }
        break;

      // Training panel (state 11): four entries in a row. A value of 1 is still locked (message
      // 1), and finishTraining(0) unlocks entry 1.
      case 11:
        switch (i) {
          case -7:
            setButtons(true, 0, 1);
            frameCloseRequested = true;
            frameReady = false;
            break;

          case -6:
          case -5:
          case 53:
            if (trainingResearch[trainingIndex] > 2) {
              showMessage(7);
              return;
            }
            if (trainingResearch[trainingIndex] == 1) {
              showMessage(1);
              return;
            }
            if (findRunningResearch(2) >= 0) {
              showMessage(35);
              return;
            }
            if (trainingResearch[trainingIndex] == 2) {
              showMessage(6);
              return;
            }
            if (cash < trainingPrices[trainingIndex]) {
              showMessage(3);
              return;
            }
            changeCash(false, trainingPrices[trainingIndex]);
            addMonthlyReport(0, 4, trainingPrices[trainingIndex]);
            trainingResearch[trainingIndex] = trainingDurations[trainingIndex] * researchTimeRate / 100;
            uiImages[13] = pxImages[5 + trainingIndex];
            break;

          case -4:
          case 54:
            trainingIndex = trainingIndex < 3 ? trainingIndex + 1 : 0;
            clearTextCache();
            break;

          case -3:
          case 52:
            trainingIndex = trainingIndex > 0 ? trainingIndex - 1 : 3;
            clearTextCache();
            break;
        }
        break;

      // State 13 passes the arrow and confirm keys to Main.game. The right soft key returns to the
      // map.
      case 13:
        switch (i) {
          case -7:
            state = 0;
            return;

          case -6:
          case -5:
          case 53:
            Main.game.select();
            break;

          case -2:
          case 56:
            Main.game.moveDown();
            return;

          case -1:
          case 50:
            Main.game.moveUp();
            return;
        }
        break;
    }
  }

  /**
   * Walks planPrereqs[i] until a negative entry, which ends the list. Every listed building must
   * be built (2). An empty list, or one starting with a negative entry, passes.
   */
  private boolean hasPrerequisites(int i) {
    for (int j = 0; j < planPrereqs[i].length; j++) {
      if (planPrereqs[i][j] < 0) {
        return true;
      }
      if (buildingGroups[planPrereqs[i][j]] < 2) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the first running entry (value above 2) of the given kind, or -1 when none runs. The
   * entry is encoded as row * 10 + column so drawHud can split it with / 10 and % 10; tech row 2,
   * column 3 gives 23. Plans and training are one-dimensional, so their code is index * 10.
   */
  private int findRunningResearch(int i) {
    switch (i) {
      case 0:
        for (int j = 0; j < planResearch.length; j++) {
          if (planResearch[j] > 2) {
            return j * 10;
          }
        }

        break;

      case 1:
        for (int j = 0; j < techResearch.length; j++) {
          for (int k = 0; k < techResearch[j].length; k++) {
            if (techResearch[j][k] > 2) {
              return j * 10 + k;
            }
          }
        }

        break;

      case 2:
        for (int j = 0; j < trainingResearch.length; j++) {
          if (trainingResearch[j] > 2) {
            return j * 10;
          }
        }

        break;
    }
    return -1;
  }

  /**
   * Handles keys for the five-entry action list (state 5): 0 goods, 1 staff, 2 promotion, 3
   * demolish, 4 back to the map. Cases that break reach the tail, which restores the buttons and
   * returns to the map. Cases that return stay in the list or have already switched state.
   */
  private void handleShopActionKey(int i) {
    switch (i) {
      case -7:
        // Tutorial steps 18, 21 and 24 keep the player in the list and repeat the hint.
        if (stage == 18 || stage == 21 || stage == 24) {
          showMessage(hintMessage);
          return;
        }
        // The right soft key first cancels an open demolish prompt, clearing the flag and zeroing
        // messageTimer, without leaving the list.
        if (demolishAsked) {
          demolishAsked = false;
          messageTimer = 0;
          return;
        }
        // Resetting listSlideY makes the entries slide in again the next time the list opens.
        listSlideY = new int[5];
        break;

      case -6:
      case -5:
      case 53:
        // Each of these tutorial steps accepts only its own action.
        if (stage == 18 && shopAction != 0) {
          showMessage(hintMessage);
          return;
        }
        if (stage == 21 && shopAction != 1) {
          showMessage(hintMessage);
          return;
        }
        if (stage == 24 && shopAction != 2) {
          showMessage(hintMessage);
          return;
        }
        if (!demolishAsked) {
          setButtons(true, 0, 1);
          switch (shopAction) {
            case 0:
              clearTextCache();
              state = 6;
              return;

            case 1:
              clearTextCache();
              state = 7;
              return;

            case 2:
              clearTextCache();
              state = 8;
              return;

            case 3:
              // Demolish needs a second, explicit confirm: demolishAsked stays set until the next left
              // soft key.
              demolishAsked = true;
              messagePersistent = true;
              showMessage(9);
              return;

            case 4:
              state = 0;
              break;
          }
          return;
        }
        // With the prompt open, only the left soft key demolishes; -5 and 53 leave the prompt up.
        if (i != -6) {
          return;
        }
        // demolish the selected building and clear its shop data
        demolishAsked = false;
        messageTimer = 0;
        // The tile goes back to buildable (0). Then shelves, hires and the promotion are cleared,
        // each taking its traffic bonus back, and the four report cells are zeroed. The shop index
        // is hoverTile - firstShopIndex.
        buildingGroups[hoverTile] = 0;
        // The refund is the cost of the demolished building.
        changeCash(true, buildingCosts[hoverTile]);
        for (int i1 = 0; i1 < 3; i1++) {
          shelfGoods[hoverTile - firstShopIndex][i1] = 0;
          shelfStock[hoverTile - firstShopIndex][i1] = 0;
        }

        for (int j1 = 0; j1 < 3; j1++) {
          // Only hired staff (value 2 or more) are cleared, with their traffic bonus; locked entries
          // (1) keep their lock.
          if (staffTimers[hoverTile - firstShopIndex][j1] > 1) {
            staffTimers[hoverTile - firstShopIndex][j1] = 0;
            shopTraffic[hoverTile - firstShopIndex] -= staffBonus[hoverTile - firstShopIndex][j1];
          }
        }

        // A running promotion (remaining above 0) returns its bonus using the stored id before the
        // slot is reset to -1 and 0.
        if (shopPromotion[hoverTile - firstShopIndex][1] > 0) {
          shopTraffic[hoverTile - firstShopIndex] -= promotionBonus[shopPromotion[hoverTile
              - firstShopIndex][0]][hoverTile - firstShopIndex];
          shopPromotion[hoverTile - firstShopIndex][0] = -1;
          shopPromotion[hoverTile - firstShopIndex][1] = 0;
        }
        for (int k1 = 0; k1 < 4; k1++) {
          shopReport[hoverTile - firstShopIndex][k1] = 0;
        }
        break;

      case -2:
      case 56:
        // The codes -2 and -1 move the selection with wrap, but not while the demolish prompt is
        // open. Zeroing listSlideTimer restarts the sideways nudge of the newly selected entry.
        if (!demolishAsked) {
          listSlideTimer = 0;
          shopAction = shopAction < 4 ? shopAction + 1 : 0;
        }
        return;

      case -1:
      case 50:
        if (!demolishAsked) {
          listSlideTimer = 0;
          shopAction = shopAction > 0 ? shopAction - 1 : 4;
        }
        return;

      default:
        return;
    }
    // Tail for the right soft key and for demolition: restore the buttons and go back to the map.
    setButtons(true, 0, 1);
    state = 0;
  }

  /**
   * Per-tick game step. In order, it drips pendingCash into cash, runs the hourly block (one shop
   * sells; research, plans, training, staff and promotions count down), advances the story timer,
   * rolls the day, month and year with daily events, runs the tutorial step, and does per-state
   * work (camera on the map, asset loading).
   */
  public final void handleKeyUpdate() {
    tick++;
    // pendingCash moves into cash by 100, 10 or 1 per tick depending on its size, so income counts
    // up visibly. For example, 250 takes two steps of 100, then four of 10 (50 down to 10), then
    // ten of 1.
    if (pendingCash > 100) {
      cash += 100;
      pendingCash -= 100;
    } else if (pendingCash > 10) {
      cash += 10;
      pendingCash -= 10;
    } else if (pendingCash > 0) {
      cash++;
      pendingCash--;
    }
    // Once per game hour (hourTicks ticks), the shop at profitSlot sells from one random shelf
    // among the first shelfCount. profitSlot then cycles through 0..4, so each shop sells every
    // fifth hour.
    if (tick % hourTicks == 0) {
      int shelf = randomInt(shelfCount);
      if (shelfStock[profitSlot][shelf] > 0) {
        // Units sold equal the shop's traffic, adjusted by events. Counters 7 and 2 add 3 for
        // shops 0 and 2, and counters 5, 4 and 6 cut shops 1, 3 and 4 to one unit.
        int sold = shopTraffic[profitSlot];
        switch (profitSlot) {
          case 0:
            if (eventTimers[7] > 0) {
              sold += 3;
            }
            break;

          case 1:
            if (eventTimers[5] > 0) {
              sold = 1;
            }
            break;

          case 2:
            if (eventTimers[2] > 0) {
              sold += 3;
            }
            break;

          case 3:
            if (eventTimers[4] > 0) {
              sold = 1;
            }
            break;

          case 4:
            if (eventTimers[6] > 0) {
              sold = 1;
            }
            break;
        }
        // Sells `sold` units if more are stocked, otherwise everything left. Income is units *
        // sell price * sellRate / 100; 4 units at 20 with sellRate 108 give 8640 / 100 = 86. That
        // amount is credited to cash, the shop's income and monthly column 6.
        if (shelfStock[profitSlot][shelf] > sold) {
          shelfStock[profitSlot][shelf] -= sold;
          changeCash(
              true,
              sold * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]] * sellRate
                  / 100);
          addShopReport(
              profitSlot,
              0,
              sold * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]] * sellRate
                  / 100);
          addMonthlyReport(
              0,
              6,
              sold * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]] * sellRate
                  / 100);
        } else {
          changeCash(
              true,
              shelfStock[profitSlot][shelf]
                  * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]]
                  * sellRate / 100);
          addShopReport(
              profitSlot,
              0,
              shelfStock[profitSlot][shelf]
                  * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]]
                  * sellRate / 100);
          addMonthlyReport(
              0,
              6,
              shelfStock[profitSlot][shelf]
                  * sellPrices[profitSlot][shelfGoods[profitSlot][shelf]]
                  * sellRate / 100);
          shelfStock[profitSlot][shelf] = 0;
        }
      }
      profitSlot++;
      if (profitSlot > 4) {
        profitSlot = 0;
      }
      // Tech countdowns finish at 2 and apply their effect once. Row 0 opens all five products of
      // shop `col`, row 1 unlocks a promotion, and row 2 changes a global rate or the shelf count.
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < techResearch[row].length; col++) {
          if (techResearch[row][col] <= 2) {
            continue;
          }
          techResearch[row][col]--;
          if (techResearch[row][col] == 2) {
            if (row == 0) {
              goodsUnlocked[col] = 5;
              showToast(new StringBuffer()
                  .append(buildingNames[col + firstShopIndex]).append("\u4e2d\u6240\u6709\u5546\u54c1\u5f00\u542f\uff01")
                  .toString(), 50);
            } else if (row == 1) {
              // Row 1 entries unlock promotions 4, 2, 3, 7 and 8, in column order; the panel shows
              // those promotions' icons for them.
              switch (col) {
                case 0:
                  promotionLocked[4] = 0;
                  showToast("\u5ba3\u4f20\u6d3b\u52a8\u4e2d\u201c\u79ef\u5206\u5151\u6362\u201d\u5f00\u542f\uff01", 50);
                  break;

                case 1:
                  promotionLocked[2] = 0;
                  showToast("\u5ba3\u4f20\u6d3b\u52a8\u4e2d\u201c\u7535\u89c6\u5e7f\u544a\u201d\u5f00\u542f\uff01", 50);
                  break;

                case 2:
                  promotionLocked[3] = 0;
                  showToast("\u5ba3\u4f20\u6d3b\u52a8\u4e2d\u201c\u70f9\u996a\u5927\u8d5b\u201d\u5f00\u542f\uff01", 50);
                  break;

                case 3:
                  promotionLocked[7] = 0;
                  showToast("\u5ba3\u4f20\u6d3b\u52a8\u4e2d\u201c\u7f51\u7edc\u5ba3\u4f20\u201d\u5f00\u542f\uff01", 50);
                  break;

                case 4:
                  promotionLocked[8] = 0;
                  showToast("\u5ba3\u4f20\u6d3b\u52a8\u4e2d\u201c\u8f66\u5c55\u79c0\u201d\u5f00\u542f\uff01", 50);
                  break;
              }
            } else if (row == 2) {
              // Row 2 sets research time to 70%, goods cost to 95% and sell price to 108%, doubles
              // the purchase amount, then raises the shelf count to two and to three. All of these
              // are plain assignments, so they apply once.
              switch (col) {
                case 0:
                  researchTimeRate = 70;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u7814\u53d1\u65f6\u95f4\u51cf30%\uff01", 50);
                  break;

                case 1:
                  costRate = 95;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u964d\u4f4e\u5546\u54c15%\u6210\u672c\uff01", 50);
                  break;

                case 2:
                  sellRate = 108;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u63d0\u9ad8\u5546\u54c18%\u552e\u4ef7\uff01", 50);
                  break;

                case 3:
                  // Doubles the current purchaseAmount. The value is saved, so the doubling
                  // persists across loads.
                  purchaseAmount = purchaseAmount * 200 / 100;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u589e\u52a0\u8d27\u7269100%\u8d2d\u4e70\u91cf\uff01", 50);
                  break;

                case 4:
                  shelfCount = 2;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u5546\u54c1\u6446\u653e\u7c7b\u522b\u589e\u52a0\u4e3a2\u4e2a\uff01", 50);
                  break;

                case 5:
                  shelfCount = 3;
                  showToast("\u7814\u53d1\u6210\u529f\uff0c\u5546\u54c1\u6446\u653e\u7c7b\u522b\u589e\u52a0\u4e3a3\u4e2a\uff01", 50);
                  break;
              }
            }
          }
        }

      }

      // Plan countdowns. When a plan reaches 2, its story message is queued (17 for plan 0, 11
      // otherwise) and its building becomes buildable (0). Plans 0 to 3 open tiles 5 to 8, plans 4
      // and 5 open tiles 10 and 11, and plans 6 to 8 open houses 1 to 3.
      for (int plan = 0; plan < 9; plan++) {
        if (planResearch[plan] <= 2) {
          continue;
        }
        planResearch[plan]--;
        if (planResearch[plan] != 2) {
          continue;
        }
        messagePending = true;
        // Plan 0 also starts the story sequence (storyTicks) below.
        if (plan == 0) {
          storyTicks = 1;
          messageBox.show(17);
        } else {
          messageBox.show(11);
        }
        switch (plan) {
          case 0:
            buildingGroups[5] = 0;
            break;

          case 1:
            buildingGroups[6] = 0;
            break;

          case 2:
            buildingGroups[7] = 0;
            break;

          case 3:
            buildingGroups[8] = 0;
            break;

          case 4:
            buildingGroups[10] = 0;
            break;

          case 5:
            buildingGroups[11] = 0;
            break;

          case 6:
            buildingGroups[1] = 0;
            break;

          case 7:
            buildingGroups[2] = 0;
            break;

          case 8:
            buildingGroups[3] = 0;
            break;
        }
      }

      // Each training countdown calls finishTraining once, on the tick it reaches 2.
      for (int training = 0; training < 4; training++) {
        if (trainingResearch[training] > 2) {
          trainingResearch[training]--;
          if (trainingResearch[training] == 2) {
            finishTraining(training);
          }
        }
      }

      // An expired hire is reset to 0 rather than left at 2, so the slot can be hired again.
      for (int shop = 0; shop < 5; shop++) {
        for (int staff = 0; staff < 3; staff++) {
          if (staffTimers[shop][staff] > 2) {
            staffTimers[shop][staff]--;
            if (staffTimers[shop][staff] == 2) {
              staffTimers[shop][staff] = 0;
              shopTraffic[shop] -= staffBonus[shop][staff];
              showToast(new StringBuffer()
                  .append(buildingNames[shop + firstShopIndex]).append("\u7684\u4eba\u5458\u5230\u671f\u7ed3\u675f\uff01")
                  .toString(), 50);
            }
          }
        }

      }

      // Promotions count their remaining hourly ticks down to 0. The bonus is then withdrawn
      // through the id still held in slot 0, so the id may only be cleared after that step.
      for (int shop = 0; shop < 5; shop++) {
        if (shopPromotion[shop][1] > 0) {
          shopPromotion[shop][1]--;
          if (shopPromotion[shop][1] == 0) {
            shopTraffic[shop] -= promotionBonus[shopPromotion[shop][0]][shop];
            shopPromotion[shop][0] = -1;
            showToast(new StringBuffer()
                .append(buildingNames[shop + firstShopIndex]).append("\u7684\u5ba3\u4f20\u6d3b\u52a8\u7ed3\u675f\uff01")
                .toString(), 50);
          }
        }
      }

    }
    // storyTicks starts at 1 when plan 0 finishes and counts every tick. It shows message 18 at 20
    // game hours (under the condition below), 19 at 40 and 20 at 60, then parks at -1 so it never
    // runs again. The equality tests fire once each.
    if (storyTicks > 0) {
      storyTicks++;
      if (storyTicks == 20 * hourTicks) {
        if (buildingGroups[10] != 2 || buildingPending != 10) {
          messagePending = true;
          messageBox.show(18);
        }
      } else if (storyTicks == 40 * hourTicks) {
        messagePending = true;
        messageBox.show(19);
      } else if (storyTicks >= 60 * hourTicks) {
        messagePending = true;
        messageBox.show(20);
        storyTicks = -1;
      }
    }
    // A day is 24 game hours. Each day at most one effect counter ends its event, then the
    // cool-down in eventTimers[0] advances, and finally a new event may start.
    if (tick > 24 * hourTicks) {
      tick = 0;
      day++;
      // Scans counters 1 to 7. processDailyEvent(false) ends whichever event eventTimers[0] names,
      // and the break limits the scan to one ending per day.
      for (int i = 1; i < eventTimers.length; i++) {
        if (eventTimers[i] > 0) {
          eventTimers[i]--;
          if (eventTimers[i] == 0) {
            processDailyEvent(false);
            break;
          }
        }
      }

      // After an event ends, eventTimers[0] is -2 and drops by one each day. Once it passes -15 it
      // returns to -1, the only value that lets a new event roll. The first drop happens on the
      // day the event ends, taking -2 to -3.
      if (eventTimers[0] < -1) {
        eventTimers[0]--;
        if (eventTimers[0] < -15) {
          eventTimers[0] = -1;
        }
      }
      processDailyEvent(true);
      // Months have 30 days, and February has 28. A new month resets the shop reports, and a new
      // year also clears the twelve monthly columns.
      if (day > 30 && month != 2 || day > 28 && month == 2) {
        day = 1;
        addShopReport(-1, 0, 0);
        month++;
        if (month > 12) {
          month = 1;
          year++;
          addMonthlyReport(-1, 0, 0);
        }
      }
    }
    // Scripted tutorial. Each case animates the camera, shows a message, or waits for
    // messageBox.done or the fade, and then increments stage. The stages absent here (9, 12, 15,
    // 18, 21, 24, 27, 29, 30) advance from player actions in the key handlers or in
    // drawConstruction.
    if (stage < winStage && state != 12) {
      switch (stage) {
        // Stages 0 to 3 pan the camera 2 px per tick: right to x 160, down to y 80, back to x 0,
        // then to (60, 30) with both axes moving together.
        case 0:
          overlayShown = true;
          if (camera.x < 160) {
            camera.x += 2;
          } else {
            stage++;
          }
          break;

        case 1:
          if (camera.y < 80) {
            camera.y += 2;
          } else {
            stage++;
          }
          break;

        case 2:
          if (camera.x > 0) {
            camera.x -= 2;
          } else {
            stage++;
          }
          break;

        case 3:
          // `arrived` counts the axes already in place; both must be in place for the step to
          // finish.
          int arrived = 0;
          if (camera.x < 60) {
            camera.x += 2;
          } else {
            arrived++;
          }
          if (camera.y > 30) {
            camera.y -= 2;
          } else {
            arrived++;
          }
          if (arrived == 2) {
            selectedTile = 1;
            stage++;
          }
          break;

        case 4:
          stage++;
          messagePending = true;
          messageBox.show(1);
          break;

        case 5:
          if (messageBox.done) {
            overlayShown = true;
            startFade(1);
            stage++;
          }
          break;

        // After the fade to black, stage 6 shows story page 1 and rebuilds the map as the real
        // starting city with startNewGame(false). drawCredits then moves stage to 7.
        case 6:
          if (!fadeActive) {
            state = 12;
            endingPage = 1;
            startNewGame(false);
          }
          break;

        case 7:
          if (!fadeActive) {
            messagePending = true;
            messageBox.show(2);
            stage++;
          }
          break;

        case 8:
          if (messageBox.done) {
            menuIndex = 1;
            selectedTile = 0;
            hintMessage = 24;
            stage++;
            // Effect type 1 draws the hint sprite over the menu bar at x 125, used when the build
            // item is wanted; x 101 is used for the management item.
            setEffect(1, 125, menuY + 11);
          }
          break;

        case 10:
          messagePending = true;
          messageBox.show(3);
          stage++;
          break;

        case 11:
          if (messageBox.done) {
            menuIndex = 1;
            selectedTile = 0;
            hintMessage = 25;
            stage++;
            setEffect(1, 125, menuY + 11);
          }
          break;

        case 13:
          messagePending = true;
          messageBox.show(4);
          stage++;
          break;

        case 14:
          if (messageBox.done) {
            menuIndex = 0;
            stage++;
            hintMessage = 26;
            setEffect(1, 101, menuY + 11);
          }
          break;

        case 16:
          messagePending = true;
          messageBox.show(5);
          stage++;
          effectType = 0;
          arrowsShown = false;
          arrowImages = null;
          break;

        case 17:
          if (messageBox.done) {
            stage++;
            hintMessage = 28;
          }
          break;

        case 19:
          messagePending = true;
          messageBox.show(6);
          stage++;
          break;

        case 20:
          if (messageBox.done) {
            stage++;
            hintMessage = 30;
          }
          break;

        case 22:
          messagePending = true;
          messageBox.show(7);
          stage++;
          break;

        case 23:
          if (messageBox.done) {
            stage++;
            hintMessage = 32;
          }
          break;

        case 25:
          messagePending = true;
          messageBox.show(8);
          stage++;
          break;

        case 26:
          if (messageBox.done) {
            // Step 26 backs out of the shop action list and then the current map mode before
            // pointing at the build item for the last building step.
            handleShopActionKey(-7);
            handleKey(-7);
            menuIndex = 1;
            selectedTile = 0;
            hintMessage = 52;
            stage++;
            setEffect(1, 125, menuY + 11);
          }
          break;

        case 28:
          if (messageBox.done) {
            menuIndex = 0;
            stage++;
            hintMessage = 26;
            setEffect(1, 101, menuY + 11);
          }
          break;

        // Step 31 ends the tutorial: the hint sprite is released, and the increment makes stage
        // equal winStage (32).
        case 31:
          if (messageBox.done) {
            effectType = 0;
            stage++;
            effectSprite.release();
            effectSprite = null;
          }
          break;

        default:
          break;
      }
    }
    // On the map, the camera first follows the cursor direction. When viewDirty is set, it then
    // scrolls 10 px per tick towards centring the selected tile.
    switch (state) {
      case 0:
        camera.update(cursorDir);
        // scroll the view towards the selected tile
        if (viewDirty) {
          int i = 0;
          // Locked tiles (1) are not scrolled to. Each axis moves 10 px towards putting the tile
          // at the screen centre (camera + 120, camera + 160), snapping instead of overshooting.
          // The camera is clamped to the 400 by 400 map, so x is at most 160 and y at most 80. i
          // counts settled axes, and two end the scroll.
          if (buildingGroups[selectedTile] != 1) {
            if (camera.x + 120 > tilePositions[selectedTile][0]) {
              camera.x -= 10;
              if (camera.x + 120 < tilePositions[selectedTile][0]) {
                camera.x = tilePositions[selectedTile][0] - 120;
              }
              if (camera.x < 0) {
                camera.x = 0;
                i++;
              }
            } else if (camera.x + 120 < tilePositions[selectedTile][0]) {
              camera.x += 10;
              if (camera.x + 120 > tilePositions[selectedTile][0]) {
                camera.x = tilePositions[selectedTile][0] - 120;
              }
              if (camera.x + 240 > 400) {
                camera.x = 160;
                i++;
              }
            } else {
              i++;
            }
            if (camera.y + 160 > tilePositions[selectedTile][1]) {
              camera.y -= 10;
              if (camera.y + 160 < tilePositions[selectedTile][1]) {
                camera.y = tilePositions[selectedTile][1] - 160;
              }
              if (camera.y < 0) {
                camera.y = 0;
                i++;
              }
            } else if (camera.y + 160 < tilePositions[selectedTile][1]) {
              camera.y += 10;
              if (camera.y + 160 > tilePositions[selectedTile][1]) {
                camera.y = tilePositions[selectedTile][1] - 160;
              }
              if (camera.y + 320 > 400) {
                camera.y = 80;
                i++;
              }
            } else {
              i++;
            }
            if (i > 1) {
              viewDirty = false;
            }
          }
        }
        // The win condition is only checked on the map state.
        checkVictory();
        return;

      case 1:
        // Loading is spread across ticks by loadFrame, which drawLoading raises by 5 per frame,
        // so each case runs once.
        loadAssets();
        break;

      default:
        break;
    }
  }

  /**
   * Loading screen, drawn once per frame while state is 1. Its images and tip text load lazily on
   * the first call and are dropped by loadAssets at step 100. Each call adds 5 to loadFrame, which
   * is also the progress number drawn at the bottom right.
   */
  private void drawLoading(Graphics g) {
    if (loadingImages == null) {
      try {
        loadingImages = new Image[4];
        loadingImages[0] = Image.createImage("/zcd/ditu.png");
        loadingImages[1] = Image.createImage("/load/tishixinxi.png");
        loadingImages[2] = Image.createImage("/load/duquzhong.png");
        loadingImages[3] = Image.createImage("/load/bfh.png");
      } catch (Exception exception) {
        System.out.println("Load LoadImage ERR!");
      }
    }
    loadFrame += 5;
    // 11 by 14 tiles of 24 px cover the 240 by 320 screen, with overlap.
    for (int i = 0; i < 11; i++) {
      for (int j = 0; j < 14; j++) {
        g.drawImage(loadingImages[0], i * 24, j * 24, 20);
      }

    }

    g.setColor(255, 245, 247);
    g.fillRect(15, 60, 210, 125);
    g.setColor(101, 48, 59);
    g.drawRect(15, 60, 210, 125);
    if (introLines == null) {
      // One intro tip is chosen at random once and wrapped to 204 px with an empty break marker.
      introLines = TextWrapper.wrap(introTexts[randomInt(introTexts.length)], GameFont.font, 204, "");
    }
    for (int i = 0; i < introLines.size(); i++) {
      g.drawString((String) introLines.elementAt(i), 18, 62
          + GameFont.lineHeight * i, 20);
    }

    g.drawImage(loadingImages[1], 0, 2, 20);
    g.drawImage(loadingImages[2], 213, 320, 40);
    drawNumberRightAligned(g, 230, 312, loadFrame, 0);
    g.drawImage(loadingImages[3], 230, 312, 20);
  }

  /**
   * Returns a value in 0..i-1. The remainder of nextInt by i lies strictly between -i and i, and
   * Math.abs folds it to a non-negative value. i must be positive; 0 throws ArithmeticException.
   */
  private int randomInt(int i) {
    return Math.abs(random.nextInt() % i);
  }

  /**
   * Loads one resource group at each exact multiple of 10 of loadFrame, spreading the work over
   * frames. Step 10 either restores the save, adding actors for built houses 0 to 3, or builds the
   * showcase city used by the intro. Step 100 frees the loading assets and enters the map for a
   * loaded save, or story page 0 for a new game.
   */
  private void loadAssets() {
    switch (loadFrame) {
      case 5:
        try {
          uiImages = new Image[15];
          uiImages[0] = Image.createImage("/all/jinqian.png");
          uiImages[1] = Image.createImage("/all/maichu.png");
          uiImages[2] = Image.createImage("/all/maijin.png");
          uiImages[3] = Image.createImage("/all/dui.png");
          uiImages[4] = Image.createImage("/all/dui2.png");
          uiImages[5] = Image.createImage("/all/cuo.png");
          uiImages[6] = Image.createImage("/all/cuo2.png");
          uiImages[7] = Image.createImage("/all/xiaosuo.png");
          uiImages[8] = Image.createImage("/all/jiantou.png");
          uiImages[9] = Image.createImage("/all/jiantou2.png");
          uiImages[10] = Image.createImage("/menu/shangpinlan.png");
          uiImages[14] = Image.createImage("/menu/wushangpin.png");
          blinkSprite = new Sprite("/spx/shanshuo.sprite", "/spx/shanshuo.png");
          personSprite = new Sprite("/spx/ren.sprite", "/spx/ren.png");
          carImages = new Image[8];
          // Car images 0..3 and their alternates 4..7 are loaded in pairs, and addVehicle picks
          // one by index.
          for (int i = 0; i < 4; i++) {
            carImages[i] = Image.createImage(new StringBuffer()
                .append("/zs/qiche").append(i + 1).append(".png")
                .toString());
            carImages[i + 4] = Image.createImage(new StringBuffer()
                .append("/zs/qiche").append(i + 1).append(i + 1)
                .append(".png").toString());
          }

          pointerSprite = new Sprite("/spx/zhixiangbiao.sprite",
              "/spx/zhixiangbiao.png");
          effectSprite = new Sprite("/spx/xinhao.sprite", "/spx/xinhao.png");
        } catch (Exception exception) {
          System.out.println("Load AllImage ERR!");
        }
        break;

      case 10:
        if (Main.game.hasSave) {
          loadGame();
          for (int i = 0; i < 4; i++) {
            if (buildingGroups[i] == 2) {
              loadScene(true, i);
            }
          }

        } else {
          startNewGame(true);
        }
        Main.game.refresh();
        break;

      case 20:
        try {
          backgroundImage = Image.createImage("/bj/beijing.png");
        } catch (Exception exception1) {
          System.out.println("Load BGImage ERR!");
        }
        break;

      case 30:
        try {
          menuImages = new Image[7];
          menuImages[0] = Image.createImage("/menu/kuang.png");
          menuImages[1] = Image.createImage("/menu/caidan11.png");
          menuImages[2] = Image.createImage("/menu/caidan22.png");
          menuImages[3] = Image.createImage("/menu/caidan33.png");
          menuImages[4] = Image.createImage("/wenzi/shequguanli.png");
          menuImages[5] = Image.createImage("/wenzi/jianzao.png");
          menuImages[6] = Image.createImage("/wenzi/tongjibaobiao.png");
        } catch (Exception exception2) {
          System.out.println("Load BGImage ERR!");
        }
        break;

      case 40:
        try {
          topImages = new Image[3];
          topImages[0] = Image.createImage("/menu/caidan1.png");
          topImages[1] = Image.createImage("/menu/caidan2.png");
          topImages[2] = Image.createImage("/wenzi/shangdian.png");
        } catch (Exception exception3) {
          System.out.println("Load BGImage ERR!");
        }
        break;

      case 50:
        loadBuildImages();
        break;

      case 60:
        loadBuildingImage(-1);
        break;

      case 70:
        try {
          tipImages = new Image[4];
          tipImages[0] = Image.createImage("/menu/k1.png");
          tipImages[1] = Image.createImage("/menu/k2.png");
          tipImages[2] = Image.createImage("/menu/shangpinlan.png");
          tipImages[3] = Image.createImage("/wenzi/wu.png");
        } catch (Exception exception4) {
          System.out.println("Load TipImage ERR!");
        }
        break;

      case 80:
        loadIconImages();
        break;

      case 90:
        try {
          waveImages = new Image[3];
          waveImages[0] = Image.createImage("/yg/yangguang1.png");
          waveImages[1] = Image.createImage("/yg/yangguang2.png");
          waveImages[2] = Image.createImage("/yg/yangguang3.png");
        } catch (Exception exception5) {
          exception5.printStackTrace();
        }
        break;

      case 100:
        loadingImages = null;
        introLines = null;
        if (Main.game.soundOn) {
          Main.game.sound.play(1);
        }
        if (Main.game.hasSave) {
          Main.game.hasSave = false;
          state = 0;
          return;
        }
        endingPage = 0;
        state = 12;
        break;
    }
  }

  /**
   * Layout of buildingImages: 0 to 3 are carousel frames, 4 is drawn on locked slots, 5 is the
   * bouncing marker, and 6 + tile is the tile's title image used atop its panels. Slot 18 is the
   * picture shared by tiles below firstShopIndex, and 18 + tile holds each other tile's picture.
   * An exception stops the loading and leaves later slots null.
   */
  private void loadBuildImages() {
    try {
      buildingImages = new Image[30];
      buildingImages[0] = Image.createImage("/menu/jianzaokuang.png");
      buildingImages[1] = Image.createImage("/menu/jianzaokuang2.png");
      buildingImages[2] = Image.createImage("/menu/jianzaokuang3.png");
      buildingImages[3] = Image.createImage("/menu/jianzaokuang4.png");
      buildingImages[4] = Image.createImage("/wenzi/daikaifang.png");
      buildingImages[5] = Image.createImage("/menu/xiajiantou.png");
      for (int i = 0; i < tileCount; i++) {
        buildingImages[i + 6] = Image.createImage(new StringBuffer()
            .append("/wenzi/jz").append(i).append(".png").toString());
      }

      for (int i = 0; i < tileCount; i++) {
        if (i < firstShopIndex) {
          if (buildingImages[18] == null) {
            buildingImages[18] = Image.createImage("/jz/i0.png");
          }
        } else {
          buildingImages[i + 18] = Image.createImage(new StringBuffer()
              .append("/jz/i").append(i - firstShopIndex + 1).append(".png").toString());
        }
      }

    } catch (Exception exception) {
      System.out.println("Load DoImage ERR!");
    }
  }

  /**
   * Draws blinkSprite at (i - k, j - l) and (i + k, j + l) only on frames whose blinkOffsets entry
   * is 0, which makes it blink. blinkFrame advances each time the sprite's animation reaches its
   * last frame, so every call shares one blink cycle.
   */
  private void drawBlinkSprite(Graphics g, int i, int j, int k, int l) {
    if (blinkOffsets[blinkFrame] == 0) {
      blinkSprite.setPosition(i - k, j - l);
      blinkSprite.paint(g);
      blinkSprite.setPosition(i + k, j + l);
      blinkSprite.paint(g);
    }
    blinkSprite.update();
    if (blinkSprite.getFrame() == blinkSprite.getFrameCount() - 1) {
      blinkFrame++;
      if (blinkFrame > blinkOffsets.length - 1) {
        blinkFrame = 0;
      }
    }
  }

  /**
   * Draws the five-entry options frame. Once a close completes, it acts on popupIndex: 0 returns
   * to the map, 1 saves and shows message 22, 2 opens state 3 and 3 opens state 4 (each with
   * buttons), and 4 raises the exit confirmation.
   */
  private void drawOptionPanel(Graphics g) {
    if (exitConfirm) {
      return;
    }
    drawExpandingFrame(g, 120, 128);
    if (popupImages == null) {
      try {
        popupImages = new Image[7];
        for (int i = 1; i < 7; i++) {
          popupImages[i] = Image.createImage(new StringBuffer().append("/wenzi/pop").append(i).append(".png").toString());
        }

      } catch (Exception exception) {
        System.out.println("Load BGImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      frameReady = false;
      frameCloseRequested = false;
      if (popupIndex == 0) {
        menuOpening = false;
        popupImages = null;
        state = 0;
      } else if (popupIndex == 1) {
        saveGame();
        showMessage(22);
        menuOpening = false;
        popupImages = null;
        state = 0;
      } else if (popupIndex == 2) {
        state = 3;
        setButtons(false, 0, 1);
      } else if (popupIndex == 3) {
        state = 4;
        setButtons(false, 0, 1);
      } else if (popupIndex == 4) {
        menuOpening = false;
        popupImages = null;
        exitConfirm = true;
      }
    } else if (frameReady) {
      g.drawImage(frameImages[8], 120, frameY - frameHeight / 2 - 5, 17);
      g.drawImage(popupImages[1], 120, frameY - frameHeight / 2, 17);
      g.setColor(0xffffff);
      // The white bar is the highlight; entries are 18 px apart, starting 22 px below the frame
      // top.
      g.fillRect(64, frameY - frameHeight / 2 + 22 + 18 * popupIndex, 112, 13);
      for (int i = 0; i < 5; i++) {
        g.drawImage(popupImages[i + 2], 120, frameY - frameHeight / 2 + 22
            + i * 18, 17);
      }

    }
  }

  /**
   * Draws the frame for the current state. For map and panel states it also advances animations
   * and completes transitions (menu bar, build panel, carousel scroll, statistics), so these move
   * only while frames are drawn. After the state part come the toast, the exit confirmation, the
   * message and the fade, in that order.
   */
  public final void paintScene(Graphics g) {
    switch (state) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
        g.drawImage(backgroundImage, -camera.x, -camera.y, 0);
        // draw actors and buildings row by row so nearer rows overlap farther ones
        for (int row = -5; row < 19; row++) {
          // Actor.draw receives the row so each actor is drawn in its depth band, but each actor
          // is updated only once per frame, at row 0.
          for (int i1 = 0; i1 < actors.size(); i1++) {
            currentActor = (Actor) actors.elementAt(i1);
            currentActor.draw(g, camera.x, camera.y, row);
            if (row == 0) {
              currentActor.update();
            }
          }

          for (int tile = 0; tile < tileCount; tile++) {
            // A tile belongs to the 24 px row of its anchor's screen y. For example, y 300 with
            // camera.y 80 gives row 9.
            if (row != (tilePositions[tile][1] - camera.y) / 24) {
              continue;
            }
            if (buildingGroups[tile] == 2) {
              g.drawImage(buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0],
                  tilePositions[tile][0] - camera.x, tilePositions[tile][1]
                      - camera.y, 33);
              // After the tutorial, a built shop whose three shelves are all empty flashes
              // uiImages[14] above its picture. It is visible on the six tickPattern entries of
              // value 0 out of twelve.
              if (stage >= winStage && tile > firstShopIndex - 1 && tile < firstShopIndex + 5) {
                boolean flag = true;
                for (int shelf = 0; shelf < 3; shelf++) {
                  if (shelfStock[tile - firstShopIndex][shelf] > 0) {
                    flag = false;
                  }
                }

                if (flag && tickPattern[tickIndex] == 0) {
                  g.drawImage(uiImages[14],
                      tilePositions[tile][0] - camera.x, tilePositions[tile][1]
                          - camera.y
                          - (buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0]
                              .getHeight() * 2)
                          / 3, 33);
                }
              }
              continue;
            }
            // When the build carousel selects an unbuilt tile, six markers bob over it in a
            // triangle. A tile under construction shows the building site instead.
            if (menuMode == 1 && selectedTile == tile && buildingGroups[tile] == 0) {
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x,
                  tilePositions[tile][1] - camera.y - 45
                    + blinkOffsets[blinkFrame],
                  33);
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x - 20,
                  tilePositions[tile][1] - camera.y - 45
                    + blinkOffsets[blinkFrame],
                  33);
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x + 20,
                  tilePositions[tile][1] - camera.y - 45
                    + blinkOffsets[blinkFrame],
                  33);
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x - 10,
                  tilePositions[tile][1] - camera.y - 30
                    + blinkOffsets[blinkFrame],
                  33);
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x + 10,
                  tilePositions[tile][1] - camera.y - 30
                    + blinkOffsets[blinkFrame],
                  33);
              g.drawImage(
                  buildingImages[5],
                  tilePositions[tile][0] - camera.x,
                  tilePositions[tile][1] - camera.y - 15
                    + blinkOffsets[blinkFrame],
                  33);
            } else if (buildingPending == tile) {
              drawConstruction(g);
            }
          }

        }

        // tickIndex advances once per drawn frame, giving the empty-shop flash its rhythm.
        tickIndex++;
        if (tickIndex > tickPattern.length - 1) {
          tickIndex = 0;
        }
        // Five overlay strips bob vertically by waveSpeed each frame. Past ±14 the speed flips and
        // the step is taken back, so an offset of 12 with speed 4 reaches 16 and returns to 12
        // with speed -4.
        for (int i = 0; i < 5; i++) {
          g.drawImage(waveImages[waveImageIndex[i]], 0, 30
            + waveBaseY[i] + waveOffset[i], 20);
          waveOffset[i] += waveSpeed[i];
          if (waveOffset[i] < -14 || waveOffset[i] > 14) {
            waveSpeed[i] = -waveSpeed[i];
            waveOffset[i] += waveSpeed[i];
          }
        }

        // The menu bar shows the image for menuIndex, its blink, the frame and the item's caption.
        if (menuMode == -1) {
          g.drawImage(menuImages[menuIndex + 1], 120, menuY, 17);
          drawBlinkSprite(g, 100 + 20 * menuIndex, menuY + 12, 7, 7);
          g.drawImage(menuImages[0], 120, menuY + 21, 17);
          g.drawImage(menuImages[4 + menuIndex], 120, menuY + 24, 17);
          if (effectType == 1) {
            effectSprite.paint(g, effectArg, menuY + 11);
            effectSprite.update();
          }
          // Opening slides the bar down 8 px per frame to 320 and only then applies the chosen
          // mode. Closing slides it back up to its rest at 282, so from 320 it takes five frames,
          // the last one clamped from 280.
          if (menuOpening) {
            if (menuY < 320) {
              menuY += 8;
            } else if (menuSelectPending) {
              tipPending = -1;
              menuMode = menuIndex;
              if (menuMode == 0) {
                camera.cursorX = camera.x + 120;
                camera.cursorY = camera.y + 160;
              }
              if (menuMode == 1) {
                viewDirty = true;
                panelClosing = false;
              }
              menuSelectPending = false;
            }
          } else if (menuY > 282) {
            menuY -= 8;
            if (menuY < 282) {
              menuY = 282;
            }
          }
        } else if (menuMode == 0) {
          // Management mode recomputes the hovered tile every frame with the same box test as the
          // confirm key and flags shop tiles for the tip panel. Only over tiles above 3 does the
          // pointer switch to frame 1 and the confirm button appear.
          hoverTile = -1;
          tipPending = -1;
          for (int tile = 0; tile < tileCount; tile++) {
            if (buildingGroups[tile] != 2) {
              continue;
            }
            int width = buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0]
                .getWidth();
            int height = buildingSlotImages[tile > firstShopIndex - 1 ? tile : 0]
                .getHeight();
            if (camera.cursorX > tilePositions[tile][0] - width / 3
                && camera.cursorX < tilePositions[tile][0] + width / 4
                && camera.cursorY > tilePositions[tile][1] - height
                && camera.cursorY < tilePositions[tile][1] - 20) {
              hoverTile = tile;
              if (tile > firstShopIndex - 1 && tile < firstShopIndex + 5) {
                tipPending = tile;
              }
              break;
            }
          }

          if (hoverTile != -1 && hoverTile > 3) {
            pointerSprite.setFrame(1);
          } else {
            pointerSprite.setFrame(0);
          }
          g.setClip(0, 0, 240, 320);
          pointerSprite.paint(g, camera.cursorX - camera.x + 11,
              camera.cursorY - camera.y + 11);
          pointerSprite.update();
          setButtons(false,
              hoverTile != -1 && hoverTile > 3 ? 0 : -1, 1);
        } else if (menuMode == 1) {
          // In the build panel, the tip panel follows the carousel selection.
          if (tipPending != selectedTile) {
            tipPending = selectedTile;
          }
          g.drawImage(buildingImages[0], 120, panelY, 17);
          g.setClip(12, 0, 215, 320);
          // Seven carousel slots sit 43 px apart around the centre, shifted by mapOffsetX during a
          // scroll. Adding carouselSize before the modulo keeps negative offsets in range;
          // selectedTile 0 with slot -2 gives carouselSize - 2.
          for (int i = -3; i < 4; i++) {
            int k = (carouselSize + selectedTile + i) % carouselSize;
            // The centre slot uses frame 2 when built, locked slots use frame 1, and the rest use
            // frame 3. Locked slots get the lock and caption. Others get their picture plus
            // uiImages[3] when built, or the price, with uiImages[5] on top when cash is short.
            if (i == 0 && buildingGroups[k] == 2) {
              g.drawImage(buildingImages[2], 120 + i * 43
                  + mapOffsetX, panelY + 5, 17);
            } else if (buildingGroups[k] == 1) {
              g.drawImage(buildingImages[1], 120 + i * 43
                  + mapOffsetX, panelY + 5, 17);
            } else {
              g.drawImage(buildingImages[3], 120 + i * 43
                  + mapOffsetX, panelY + 5, 17);
            }
            if (buildingGroups[k] == 1) {
              g.drawImage(uiImages[7], 120 + i * 43
                  + mapOffsetX, panelY + 5 + 11, 17);
              g.drawImage(buildingImages[4], 120 + i * 43
                  + mapOffsetX, panelY + 5 + 28, 17);
            } else {
              g.drawImage(
                  buildingImages[18 + (k < 4 ? 0 : k)],
                  120 + i * 43 + mapOffsetX,
                  panelY + 5 + 23, 3);
              if (buildingGroups[k] == 2) {
                g.drawImage(uiImages[3], 120 + i * 43
                    + mapOffsetX
                    - 19, panelY + 5 + 30, 20);
              } else {
                g.drawImage(uiImages[0], 120 + i * 43
                    + mapOffsetX
                    - 16, panelY + 5 + 33, 20);
                drawNumber(
                    g,
                    120 + i * 43
                      + mapOffsetX
                      - 5,
                    panelY + 5 + 38, buildingCosts[k], 0);
                if (cash < buildingCosts[k]) {
                  g.drawImage(uiImages[5], 120 + i * 43
                      + mapOffsetX
                      - 19, panelY + 5 + 30, 20);
                }
              }
              if (effectType == 2 && effectArg == k) {
                effectSprite.paint(g,
                    120 + i * 43 + mapOffsetX + 12,
                    panelY + 20);
                effectSprite.update();
              }
            }
          }

          drawBlinkSprite(g, 120 + mapOffsetX, panelY + 28, 15, 17);
          // A scroll moves 11 px per frame. At 44 px (four frames) the offset resets and
          // selectedTile steps by one with wrap, re-centring the camera through viewDirty and
          // dropping the cached text.
          if (scrollDirection >= 0) {
            if (scrollDirection == 0) {
              mapOffsetX -= 11;
              if (mapOffsetX <= -44) {
                scrollDirection = -1;
                mapOffsetX = 0;
                selectedTile = selectedTile < carouselSize - 1 ? selectedTile + 1
                    : 0;
                viewDirty = true;
                clearTextCache();
              }
            } else {
              mapOffsetX += 11;
              if (mapOffsetX >= 44) {
                scrollDirection = -1;
                mapOffsetX = 0;
                selectedTile = selectedTile > 0 ? selectedTile - 1
                    : carouselSize - 1;
                viewDirty = true;
                clearTextCache();
              }
            }
          }
          g.setClip(0, 0, 240, 320);
          g.drawImage(buildingImages[6 + selectedTile],
              120, panelY + 60, 17);
          g.drawImage(uiImages[8], 10, panelY + 22, 24);
          g.drawImage(uiImages[9], 229, panelY + 22, 20);
          // The panel slides 8 px per frame between 320 and its rest at 244. Reaching the rest
          // enables the buttons, and reaching 320 while closing returns to the menu bar.
          if (panelClosing) {
            if (panelY < 320) {
              panelY += 8;
            } else {
              setButtons(true, -1, -1);
              menuOpening = false;
              menuMode = -1;
            }
          } else if (panelY > 244) {
            panelY -= 8;
            if (panelY <= 244) {
              panelY = 244;
              setButtons(false, 0, 1);
            }
          }
        } else if (menuMode == 2) {
          // Statistics frame. Closing drops statImages. On first open, statScroll is clamped so
          // the four columns end at or before the current month; month 7 with statScroll 0 gives
          // 3, which shows months 4 to 7.
          drawExpandingFrame(g, panelWidth, panelHeight);
          if (frameReady && frameCloseRequested) {
            frameReady = false;
            frameCloseRequested = false;
            setButtons(true, -1, -1);
            menuOpening = false;
            menuMode = -1;
            statImages = null;
          } else if (frameReady) {
            if (statImages == null) {
              if (statScroll + 3 < month) {
                statScroll = month - 4;
              }
              if (statScroll >= month) {
                statScroll = month - 1;
              }
              try {
                statImages = new Image[10];
                for (int l1 = 0; l1 < 10; l1++) {
                  statImages[l1] = Image
                      .createImage(new StringBuffer()
                          .append("/sta/st").append(l1)
                          .append(".png").toString());
                }

              } catch (Exception exception) {
                System.out.println("Load StaImage ERR!");
              }
            }
            setButtons(false, -1, 1);
            g.drawImage(frameImages[8], 120, frameY
              - frameHeight / 2 - 5,
                17);
            g.drawImage(statImages[0], 120, frameY
              - frameHeight / 2,
                17);
            g.setColor(214, 129, 46);
            for (int i = 0; i < 10; i++) {
              g.fillRect(120 - panelWidth / 2
                  + 5, frameY - frameHeight / 2
                  + panelOffsetY + i * 18, panelWidth - 10, 1);
            }

            for (int i = 0; i < 4; i++) {
              g.fillRect(120 - panelWidth / 2
                  + 57 + i * 39, frameY
                  - frameHeight / 2
                  + panelOffsetY, 1, 162);
            }

            for (int i = 1; i < 9; i++) {
              g.drawImage(statImages[i], 120 - panelWidth / 2 + 31,
                  frameY - frameHeight / 2 + panelOffsetY + i
                      * 18 + 2, 17);
            }

            // Column headers show the month numbers statScroll + 1 to statScroll + 4.
            for (int i = 0; i < 4; i++) {
              drawNumberRightAligned(g, 120 - panelWidth / 2
                      + 69 + i * 39, frameY - frameHeight / 2
                      + panelOffsetY + 9, statScroll + i + 1, 0);
              g.drawImage(statImages[9], 120 - panelWidth / 2 + 70 + i * 39,
                  frameY - frameHeight / 2 + panelOffsetY + 17, 36);
            }

            for (int line = 0; line < 8; line++) {
              for (int col = statScroll; col < statScroll + 4; col++) {
                if (monthlyReport[col][line] < 0) {
                  drawNumberRightAligned(
                    g,
                    120 - panelWidth / 2 + 94 + 39 * (col - statScroll),
                    frameY - frameHeight / 2 + panelOffsetY + 27
                        + line * 18,
                    -monthlyReport[col][line], 2);
                } else {
                  drawNumberRightAligned(
                    g,
                    120 - panelWidth / 2 + 94 + 39 * (col - statScroll),
                    frameY - frameHeight / 2 + panelOffsetY + 27
                        + line * 18,
                      monthlyReport[col][line] < 0 ? -monthlyReport[col][line]
                            : monthlyReport[col][line],
                      line < 6 ? 2 : 1);
                }
              }

            }

            g.drawImage(uiImages[8], 120 - panelWidth / 2 + 20, frameY
              - frameHeight / 2 + 10,
                17);
            g.drawImage(uiImages[9], 120 + panelWidth / 2 - 20,
                frameY - frameHeight / 2 + 10, 17);
          }
        }
        // The tip panel and the active sub-panel are drawn over the map. States 3 and 4 return to
        // the options panel (state 2) once their frames finish closing.
        drawTip(g);
        if (state == 2) {
          drawOptionPanel(g);
        } else if (state == 3) {
          drawOptionPopup(g);
          if (frameReady && frameCloseRequested) {
            frameReady = false;
            menuOpening = true;
            frameCloseRequested = false;
            state = 2;
            setButtons(false, 0, 1);
          }
        } else if (state == 4) {
          drawHelpPopup(g);
          if (frameReady && frameCloseRequested) {
            frameReady = false;
            menuOpening = true;
            frameCloseRequested = false;
            state = 2;
            setButtons(false, 0, 1);
          }
        } else if (state == 5) {
          drawShopActions(g);
        } else if (state == 6) {
          drawGoodsList(g);
        } else if (state == 7) {
          drawStaffList(g);
        } else if (state == 8) {
          drawPromotionList(g);
        } else if (state == 9) {
          drawPlanList(g);
        } else if (state == 10) {
          drawTechList(g);
        } else if (state == 11) {
          drawTrainingList(g);
        } else if (state == 13) {
          Main.game.drawScreen(g);
        }
        // While a story message is pending, the box replaces the soft-key buttons. Drawing it
        // clears overlayShown, which re-enables input.
        if (messagePending) {
          messageBox.paint(g);
          overlayShown = false;
        } else {
          drawButtons(g);
        }
        if (state != 13) {
          drawHud(g);
        }
        break;

      case 1:
        drawLoading(g);
        break;

      case 12:
        drawCredits(g);
        break;

      default:
        break;
    }
    // The toast slides in from the right edge 5 px per frame until it is as wide as its text. It
    // then holds for toastTicks frames, clears its text and slides out 5 px per frame.
    if (toastTicks > 0 || toastWidth > 0) {
      int k = GameFont.font.stringWidth(toastText);
      g.setColor(110, 61, 31);
      g.fillRect(240 - toastWidth, 55, toastWidth, GameFont.lineHeight + 2);
      g.setColor(255, 197, 22);
      g.drawString(toastText, 240 - toastWidth + 1, 56, 20);
      if (toastTicks > 0) {
        if (toastWidth < k) {
          toastWidth += 5;
        } else {
          toastWidth = k + 2;
          toastTicks--;
          if (toastTicks == 0) {
            toastText = "";
          }
        }
      } else {
        toastWidth -= 5;
      }
    }
    // The exit confirmation covers the whole screen and returns early, so the fade is not drawn
    // while it shows.
    if (exitConfirm) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xffffff);
      g.drawString("\u771f\u7684\u8981\u8fd4\u56de\u5417\uff1f", 120, 106, 17);
      g.drawString("\u662f", 0, 320, 36);
      g.drawString("\u5426", 240, 320, 40);
      // A message that comes while the confirmation is up is drawn over it, so it closes.
      if (messageVisible) {
        drawMessage(g);
      }
      return;
    }
    if (messageVisible) {
      drawMessage(g);
    }
    drawFade(g);
  }

  /**
   * Draws the top bar (cash, date, population), rising cash pop-ups, the soft-key images on the
   * idle menu bar, one progress icon per running research kind, and the tutorial arrows.
   */
  private void drawHud(Graphics g) {
    g.drawImage(topImages[0], 0, 0, 20);
    // Above 999999, cash is drawn in a 30 px clip and scrolls, treating each digit as 5 px. It
    // moves one pixel per frame to the end, pauses 30 frames, then returns; 12345678 travels 8 * 5
    // - 30 = 10 px.
    if (cash > 999999) {
      g.setClip(15, 0, 30, 320);
      drawNumber(g, 15 - marqueeX, 8, cash, 0);
      if (marqueeDir == 0) {
        String s = String.valueOf(cash);
        if (marqueeX < s.length() * 5 - 30) {
          marqueeX++;
        } else {
          marqueeTimer++;
          if (marqueeTimer > 30) {
            marqueeTimer = 0;
            marqueeDir = 1;
          }
        }
      } else if (marqueeX > 0) {
        marqueeX--;
      } else {
        marqueeTimer++;
        if (marqueeTimer > 30) {
          marqueeTimer = 0;
          marqueeDir = 0;
        }
      }
      g.setClip(0, 0, 240, 320);
    } else {
      drawNumber(g, 15, 8, cash, 0);
    }
    drawNumberRightAligned(g, 97, 8, year, 0);
    drawNumberRightAligned(g, 126, 8, month, 0);
    drawNumberRightAligned(g, 152, 8, day, 0);
    drawNumberWithLabel(g, population, populationMax, 220, 8);
    // Each pop-up entry holds an amount and a rise. It climbs for 32 frames, then hands its amount
    // to pendingCash, which handleKeyUpdate counts into cash.
    for (int i = 0; i < cashPopups.length; i++) {
      if (cashPopups[i][0] > 0) {
        drawNumber(g, 15, 41 - cashPopups[i][1], -10, 1);
        drawNumber(g, 20, 40 - cashPopups[i][1], cashPopups[i][0], 1);
        if (cashPopups[i][1] < 32) {
          cashPopups[i][1]++;
        } else {
          pendingCash += cashPopups[i][0];
          cashPopups[i][0] = 0;
        }
      }
    }

    // The left image also needs winStage reached and Main.game.unlocks[3] above 2.
    if (menuMode == -1 && !messagePending && !menuOpening) {
      if (stage >= winStage && Main.game.unlocks[3] > 2) {
        g.drawImage(topImages[2], 0, 320, 36);
      }
      g.drawImage(topImages[1], 240, 320, 40);
    }
    int top = 21;
    int j = 0;
    // Up to three indicators stack 24 px apart below the top bar. The bar width is remaining * 19
    // / duration using the unscaled duration, so 50 left of 100 gives 9 px.
    for (int kind = 0; kind < 3; kind++) {
      int i = findRunningResearch(kind);
      if (i >= 0) {
        g.drawImage(uiImages[10], 228, top + 12, 3);
        if (uiImages[kind + 11] != null) {
          g.drawImage(uiImages[kind + 11], 228, top + 12, 3);
        }
        g.setColor(17, 35, 15);
        g.fillRect(219, top + 20, 19, 3);
        g.setColor(64, 238, 45);
        if (kind == 0) {
          i = planResearch[i / 10] * 19 / planDurations[i / 10];
        } else if (kind == 1) {
          i = techResearch[i / 10][i % 10] * 19
            / techDurations[i / 10][i % 10];
        } else if (kind == 2) {
          i = trainingResearch[i / 10] * 19 / trainingDurations[i / 10];
        }
        g.fillRect(219, top + 21, i, 2);
        top += 24;
      }
    }

    // The arrows load on first use. arrowOffsets pushes all four outward and back over eight
    // frames.
    if (arrowsShown) {
      if (arrowImages == null) {
        loadArrowImages();
      }
      g.drawImage(arrowImages[0], 120, 30 - arrowOffsets[arrowFrame], 17);
      g.drawImage(arrowImages[1], 120, 257 + arrowOffsets[arrowFrame], 17);
      g.drawImage(arrowImages[2], 10 - arrowOffsets[arrowFrame], 160, 20);
      g.drawImage(arrowImages[3], 230 + arrowOffsets[arrowFrame], 160, 24);
      arrowFrame++;
      if (arrowFrame > arrowOffsets.length - 1) {
        arrowFrame = 0;
      }
    }
  }

  /**
   * Loads the four guide arrow images, indexed 0 to 3 from files numbered 1 to 4.
   */
  private void loadArrowImages() {
    try {
      arrowImages = new Image[4];
      for (int i = 1; i < 5; i++) {
        arrowImages[i - 1] = Image.createImage(new StringBuffer().append("/menu/dajiantou").append(i).append(".png").toString());
      }

    } catch (Exception exception) {
      System.out.println("Load JiantouImage ERR!");
    }
  }

  /**
   * Adds a walking figure whose sprite is built from personSprite with the Sprite copy
   * constructor. k serves as both sprite frame and actor frame, and l is the actor's delay.
   */
  private void addWorker(int i, int j, int k, int l) {
    currentActor = new WorkerActor();
    currentActor.sprite = new Sprite(personSprite);
    currentActor.sprite.setFrame(k);
    currentActor.setX(i);
    currentActor.setY(j);
    currentActor.setFrame(k);
    currentActor.setDelay(l);
    currentActor.visible = true;
    actors.addElement(currentActor);
  }

  /**
   * Adds a vehicle drawn with carImages[k]. k also becomes its frame, and its delay is always 0.
   */
  private void addVehicle(int i, int j, int k, int l) {
    currentActor = new VehicleActor();
    currentActor.image = carImages[k];
    currentActor.setX(i);
    currentActor.setY(j);
    currentActor.setFrame(k);
    currentActor.setDelay(0);
    currentActor.visible = true;
    actors.addElement(currentActor);
  }

  /**
   * Loads the map picture for tile i, or for every built tile when i is -1. Tiles below
   * firstShopIndex share slot 0, which is loaded once. A tile must have its slot filled before it
   * is drawn as built, because paintScene reads the slot directly.
   */
  private void loadBuildingImage(int i) {
    try {
      if (buildingSlotImages == null) {
        buildingSlotImages = new Image[12];
      }
      if (i == -1) {
        for (int tile = 0; tile < tileCount; tile++) {
          if (buildingGroups[tile] != 2) {
            continue;
          }
          if (tile < firstShopIndex) {
            if (buildingSlotImages[0] == null) {
              buildingSlotImages[0] = Image.createImage("/jz/0.png");
            }
          } else {
            buildingSlotImages[tile] = Image.createImage(new StringBuffer()
                .append("/jz/").append(tile - firstShopIndex + 1).append(".png").toString());
          }
        }

        return;
      }
      if (i < firstShopIndex) {
        if (buildingSlotImages[0] == null) {
          buildingSlotImages[0] = Image.createImage("/jz/0.png");
        }
      } else {
        buildingSlotImages[i] = Image.createImage(new StringBuffer()
            .append("/jz/").append(i - firstShopIndex + 1).append(".png").toString());
      }
    } catch (Exception exception) {
      System.out.println("Load JZImage ERR!");
    }
  }

  /**
   * Draws the site for buildingPending with dust sprites and counts frames only in state 0, so
   * construction pauses while a panel is open. After 31 counted frames it completes the building
   * and applies all its effects.
   */
  private void drawConstruction(Graphics g) {
    if (buildingPending >= 0) {
      if (constructionImage == null) {
        try {
          constructionImage = Image.createImage("/jz/shigong.png");
          constructionSprite = new Sprite("/spx/chentu.sprite", "/spx/chentu.png");
          constructionSpriteAlt = new Sprite(constructionSprite);
          constructionSprite.setSpeed(3);
        } catch (Exception exception) {
          System.out.println("Load SGImage ERR!");
        }
      }
      int i = tilePositions[buildingPending][0] - camera.x;
      int j = tilePositions[buildingPending][1] - camera.y;
      // Tiles 9 and 8 move the site so it fits their pictures.
      if (buildingPending == 9) {
        i += 20;
        j += 10;
      } else if (buildingPending == 8) {
        j -= 15;
      }
      constructionSprite.paint(g, i - 30, j - 10);
      constructionSpriteAlt.paint(g, i + 30, j - 10);
      constructionSpriteAlt.paint(g, i - 40, j - 50);
      constructionSprite.paint(g, i + 40, j - 60);
      constructionSprite.update();
      constructionSpriteAlt.update();
      g.drawImage(constructionImage, i, j, 33);
      constructionSprite.paint(g, i + 10, j - 65);
      constructionSpriteAlt.paint(g, i, j - 45);
      if (state == 0) {
        constructionTimer++;
      }
      // construction finished: place the building and apply its effects
      if (constructionTimer > 30) {
        constructionTimer = 0;
        // Nulling constructionImage makes the next site load it and a new dust sprite again.
        constructionImage = null;
        constructionSprite.release();
        constructionSprite = null;
        loadBuildingImage(buildingPending);
        // The tile is marked built before the upkeep entry below, because addMonthlyReport records
        // column 5 only for built tiles.
        buildingGroups[buildingPending] = 2;
        changeCash(false, buildingCosts[buildingPending]);
        // A shop records one month's upkeep as spend in its own report.
        if (buildingPending > firstShopIndex - 1 && buildingPending < firstShopIndex + 5) {
          addShopReport(buildingPending - firstShopIndex, 1, monthlyUpkeep);
        }
        addMonthlyReport(0, 0, buildingCosts[buildingPending]);
        addMonthlyReport(buildingPending, 5, monthlyUpkeep);
        // Houses (tiles below 4) add (tile + 1) * 7 residents, up to populationMax, so tile 2 adds
        // 21. They also add one unit of traffic to each of the five shops, and tile 0 spawns its
        // street actors.
        if (buildingPending < 4) {
          if (buildingPending == 0) {
            loadScene(true, 0);
          }
          population += (buildingPending + 1) * 7;
          if (population > populationMax) {
            population = populationMax;
          }
          for (int shop = 0; shop < 5; shop++) {
            shopTraffic[shop]++;
          }

        }
        if (stage == 9 || stage == 12 || stage == 27) {
          stage++;
        }
        // Tile 9 shows message 9 when tile 5 is not in state 0, and otherwise sets stage to
        // winStage. Either way it sets Main.game.panelMode to 3 and pushes an EventPanel when
        // Main.game.isReady(). Other tiles each queue their own story message.
        if (buildingPending == 9) {
          if (buildingGroups[5] != 0) {
            messagePending = true;
            messageBox.show(9);
          } else {
            stage = winStage;
          }
          int k = 3;
          Main.game.panelMode = 3;
          if (Main.game.isReady()) {
            EventPanel eventPanel = new EventPanel();
            Main.game.eventQueue.push(eventPanel);
          }
        } else if (buildingPending == 10) {
          messagePending = true;
          messageBox.show(10);
        } else if (buildingPending == 5) {
          messagePending = true;
          messageBox.show(12);
        } else if (buildingPending == 6) {
          messagePending = true;
          messageBox.show(13);
        } else if (buildingPending == 7) {
          messagePending = true;
          messageBox.show(14);
        } else if (buildingPending == 8) {
          messagePending = true;
          messageBox.show(15);
        } else if (buildingPending == 11) {
          messagePending = true;
          messageBox.show(16);
        }
        // Clearing buildingPending lifts the key restriction in handleKey.
        buildingPending = -1;
      }
    }
  }

  /**
   * Draws the five action entries. Each slides down 6 px per frame to i * 18, so entry 3 takes
   * nine frames. The selected entry uses the highlighted frame, shifted left by listSlideTimer, up
   * to 5 px.
   */
  private void drawShopActions(Graphics g) {
    if (jzListImages == null) {
      try {
        jzListImages = new Image[7];
        jzListImages[0] = Image.createImage("/menu/jianzhukuang.png");
        jzListImages[1] = Image.createImage("/menu/jianzhukuang2.png");
        for (int i = 0; i < 5; i++) {
          jzListImages[i + 2] = Image.createImage(new StringBuffer()
              .append("/wenzi/jzlist").append(i + 1).append(".png")
              .toString());
        }

      } catch (Exception exception) {
        System.out.println("Load JzListImage ERR!");
      }
    }
    for (int i = 0; i < 5; i++) {
      g.drawImage(jzListImages[shopAction == i ? 0 : 1], 120
        - (shopAction == i ? listSlideTimer : 0), 100 + listSlideY[i], 3);
      g.drawImage(jzListImages[i + 2], 120 - (shopAction == i ? listSlideTimer : 0), 100 + listSlideY[i], 3);
      if (listSlideY[i] < i * 18) {
        listSlideY[i] += 6;
      }
    }

    if (listSlideTimer < 5) {
      listSlideTimer++;
    }
  }

  /**
   * iconImages holds five products for each of five shops at shop * 5 + product, the indexing used
   * by the goods panel and the tip panel.
   */
  private void loadIconImages() {
    try {
      iconImages = new Image[25];
      for (int i = 0; i < 5; i++) {
        for (int j = 0; j < 5; j++) {
          iconImages[i * 5 + j] = Image.createImage(new StringBuffer()
              .append("/sptb/tb").append(i * 5 + j).append(".png").toString());
        }

      }

    } catch (Exception exception) {
      System.out.println("Load IconImage ERR!");
    }
  }

  /**
   * Goods panel for shop hoverTile - firstShopIndex. Loading its images also resets the cursor and
   * mode, so each opening starts at shelf 0. Closing returns to the action list (state 5).
   */
  private void drawGoodsList(Graphics g) {
    drawExpandingFrame(g, 158, 216);
    if (listImages == null) {
      try {
        listCursor = 0;
        listIndex = 0;
        listMode = 0;
        listImages = new Image[11];
        listImages[0] = Image.createImage("/wenzi/jzxm1.png");
        listImages[1] = Image.createImage("/wenzi/huojia.png");
        listImages[2] = Image.createImage("/wenzi/shangpinzhonglei.png");
        listImages[3] = Image.createImage("/wenzi/wu.png");
        listImages[4] = Image.createImage("/wenzi/yinjin.png");
        listImages[5] = Image.createImage("/wenzi/yinjin2.png");
        listImages[6] = Image.createImage("/menu/shangpinlan.png");
        listImages[7] = Image.createImage("/menu/yinjin.png");
        listImages[8] = Image.createImage("/menu/yinjin2.png");
        listImages[9] = Image.createImage("/wenzi/goumailiang.png");
        listImages[10] = Image.createImage("/menu/xuzhifu.png");
      } catch (Exception exception) {
        System.out.println("Load SpmjListImage ERR!");
      }
    }
    listTick++;
    if (frameReady && frameCloseRequested) {
      listCursor = 0;
      listIndex = 0;
      listImages = null;
      frameReady = false;
      frameCloseRequested = false;
      setButtons(false, 0, 1);
      state = 5;
      return;
    }
    if (frameReady) {
      setButtons(false, 0, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(listImages[0], 120, frameY
        - frameHeight / 2,
          17);
      g.drawImage(buildingImages[6 + hoverTile], 48, frameY
        - frameHeight / 2 + 20,
          20);
      g.setColor(255, 125, 47);
      for (int i = 0; i < 2; i++) {
        g.fillRect(45, frameY - frameHeight / 2
            + 43 + i * 74, 150, 13);
        g.drawImage(listImages[i + 1], 48, frameY - frameHeight / 2
          + 43 + i * 74, 20);
      }

      // Three shelves sit 42 px apart. Each is shown locked past shelfCount, empty, or as the
      // stocked product with stock over purchaseAmount. The cursor blinks on 4 of every 8 frames.
      for (int i = 0; i < 3; i++) {
        g.drawImage(listImages[6], 76 + i * 42, frameY - frameHeight / 2
          + 59, 17);
        if (listMode == 0 && listCursor == i && listTick % 8 < 4) {
          g.setColor(228, 153, 188);
          g.fillRect(76 + i * 42 - 9, frameY - frameHeight / 2
              + 59 + 4, 18, 18);
        }
        if (i > shelfCount - 1) {
          g.drawImage(uiImages[7], 76 + i * 42, frameY - frameHeight / 2
              + 63, 17);
        } else {
          if (shelfStock[hoverTile - firstShopIndex][i] == 0) {
            g.drawImage(listImages[3], 76 + i * 42, frameY - frameHeight / 2
                + 66, 17);
          } else {
            g.drawImage(iconImages[(hoverTile - firstShopIndex) * 5
                  + shelfGoods[hoverTile - firstShopIndex][i]], 76 + i
                  * 42, frameY - frameHeight / 2 + 63, 17);
          }
          g.drawImage(listImages[listCursor == i ? 8 : 7], 76 + i * 42, frameY
            - frameHeight / 2 +
              84, 17);
          g.drawImage(listImages[listCursor == i ? 4 : 5], 76 + i
            * 42, frameY - frameHeight / 2 + 86, 17);
          drawNumberWithLabel(g, shelfStock[hoverTile - firstShopIndex][i], purchaseAmount,
              73 + i * 42, frameY - frameHeight / 2 + 104);
        }
      }

      // The five products are shown with unit cost and sell price after costRate and sellRate.
      for (int i = 0; i < 5; i++) {
        g.drawImage(listImages[6], 60 + i * 30, frameY - frameHeight / 2
          + 133, 17);
        if (listMode == 1 && listIndex == i && listTick % 8 < 4) {
          g.setColor(228, 153, 188);
          g.fillRect(60 + i * 30 - 9, frameY - frameHeight / 2
              + 133 + 4, 18, 18);
        }
        if (i > goodsUnlocked[hoverTile - firstShopIndex] - 1) {
          g.drawImage(uiImages[7], 60 + i * 30, frameY - frameHeight / 2
              + 137, 17);
        } else {
          g.drawImage(iconImages[(hoverTile - firstShopIndex) * 5 + i], 60 + i * 30, frameY
            - frameHeight / 2 +
              137, 17);
        }
        g.drawImage(uiImages[2], 49 + i * 30, frameY - frameHeight / 2
          + 159, 20);
        drawNumber(g, 59 + i * 30, frameY - frameHeight / 2
            + 164, goodsCosts[hoverTile - firstShopIndex][i] * costRate / 100, 0);
        g.drawImage(uiImages[1], 49 + i * 30, frameY - frameHeight / 2
          + 173, 20);
        drawNumber(g, 59 + i * 30, frameY - frameHeight / 2
            + 178, sellPrices[hoverTile - firstShopIndex][i] * sellRate / 100, 0);
      }

      // The quantity popup grows popupSlide by 20 up to 132 while drawSizedFrame returns false.
      // Once it returns true, the popup shows the product and total and applies scrollRequest each
      // frame: down from 0 wraps to purchaseMax, and up from purchaseMax wraps to 0.
      if (listMode == 2) {
        if (drawSizedFrame(g, 130, 92, popupSlide)) {
          g.drawImage(listImages[6], 75, frameY
            - 48, 17);
          g.setColor(255, 255, 255);
          g.drawString(goodsNames[hoverTile - firstShopIndex][listIndex], 100, frameY
            - 26,
              36);
          g.drawImage(uiImages[2], 64, frameY
            - 22, 20);
          drawNumber(g, 74, frameY
            - 17,
                goodsCosts[hoverTile - firstShopIndex][listIndex] * costRate / 100, 0);
          g.drawImage(uiImages[1], 64, frameY
            - 8, 20);
          drawNumber(g, 74, frameY
            - 3,
                sellPrices[hoverTile - firstShopIndex][listIndex] * sellRate / 100, 0);
          g.drawImage(listImages[9], 115, frameY
            - 25, 17);
          g.drawImage(uiImages[8], 145, frameY
            - 22, 17);
          drawNumber(g, 155, frameY
            - 21,
                purchaseQty, 0);
          g.drawImage(uiImages[9], 175, frameY
            - 21, 17);
          g.drawImage(listImages[10], 120, frameY
            - 10, 17);
          drawNumber(g, 147, frameY
            - 4,
                purchaseQty
                  * (goodsCosts[hoverTile
                      - firstShopIndex][listIndex]
                      * costRate / 100),
                0);
          g.setColor(255, 125, 47);
          g.fillRect(58, frameY + 5, 124, 2);
          g.setColor(255, 255, 255);
          drawWrappedText(g, goodsDescriptions[hoverTile
                - firstShopIndex][listIndex], 60, frameY + 7, 120, 42, 0);
          if (scrollRequest == 0) {
            if (purchaseQty > 0) {
              purchaseQty--;
            } else {
              purchaseQty = purchaseMax;
            }
          } else if (scrollRequest == 1) {
            if (purchaseQty < purchaseMax) {
              purchaseQty++;
            } else {
              purchaseQty = 0;
            }
          }
        } else if (popupSlide < 132) {
          popupSlide += 20;
          if (popupSlide >= 132) {
            popupSlide = 132;
          }
        }
      }
    }
  }

  /**
   * Staff panel. Images depend on the shop (tiles below 6 use the shared set), and loading them
   * resets staffIndex. The selected portrait is raised 4 px, and its description, cost and scaled
   * duration scroll below. Closing returns to state 5.
   */
  private void drawStaffList(Graphics g) {
    drawExpandingFrame(g, 148, 182);
    if (guyongImages == null) {
      try {
        staffIndex = 0;
        guyongImages = new Image[5];
        guyongImages[0] = Image.createImage("/wenzi/jzxm2.png");
        guyongImages[1] = Image.createImage("/menu/guyong.png");
        for (int i = 0; i < 3; i++) {
          if (hoverTile < 6) {
            guyongImages[i + 2] = Image.createImage(new StringBuffer()
                .append("/guyong/0_").append(i + 1).append(".png").toString());
          } else {
            guyongImages[i + 2] = Image.createImage(new StringBuffer()
                .append("/guyong/").append(hoverTile - 5).append("_").append(i + 1)
                .append(".png").toString());
          }
        }

      } catch (Exception exception) {
        System.out.println("Load GyryListImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      staffIndex = 0;
      guyongImages = null;
      frameReady = false;
      frameCloseRequested = false;
      setButtons(false, 0, 1);
      state = 5;
      return;
    }
    if (frameReady) {
      setButtons(false, 3, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(guyongImages[0], 120, frameY
        - frameHeight / 2,
          17);
      for (int i = 0; i < 3; i++) {
        g.drawImage(guyongImages[1], 86 + i * 34, frameY - frameHeight / 2
          + 50 - (staffIndex == i ? 4 : 0), 17);
        g.drawImage(guyongImages[i + 2], 86 + i * 34, frameY - frameHeight / 2
          + 69 - (staffIndex == i ? 4 : 0), 3);
        // uiImages[7] marks a locked slot, and uiImages[3] marks a running hire.
        if (staffTimers[hoverTile - firstShopIndex][i] == 1) {
          g.drawImage(uiImages[7], 90 + i * 34, frameY - frameHeight / 2
            + 77 - (staffIndex == i ? 4 : 0), 3);
        } else if (staffTimers[hoverTile - firstShopIndex][i] >= 2) {
          g.drawImage(uiImages[3], 90 + i * 34, frameY - frameHeight / 2
            + 77 - (staffIndex == i ? 4 : 0), 3);
        }
        g.drawImage(uiImages[0], 72 + i * 34, frameY - frameHeight / 2
          + 89 - (staffIndex == i ? 4 : 0), 20);
        drawNumber(g, 82 + i * 34, frameY - frameHeight / 2
          + 94 - (staffIndex == i ? 4 : 0), staffPrices[hoverTile - firstShopIndex][i]
            * staffCostRate / 100, 0);
        if (staffIndex == i) {
          g.setColor(255, 255, 255);
          g.drawString(staffNames[hoverTile - firstShopIndex][i], 120, frameY - frameHeight / 2
            + 25, 17);
          g.setColor(255, 125, 47);
          g.fillRect(50, frameY - frameHeight / 2
              + 105, 140, 2);
          g.setColor(149, 84, 98);
          drawWrappedText(
              g,
              new StringBuffer()
                .append(staffDescriptions[hoverTile - firstShopIndex][i])
                .append("~\u96c7\u4f63\u4ef7\u683c\uff1a")
                .append(staffPrices[hoverTile - firstShopIndex][i] * staffCostRate / 100)
                .append("~\u6301\u7eed\u65f6\u95f4\uff1a")
                .append(staffDurations[hoverTile - firstShopIndex][i] * staffTimeRate / 100)
                .append("\u79d2\uff01").toString(), 52, frameY - frameHeight / 2
                  + 108, 136, 62, 0);
        }
      }

      drawBlinkSprite(g, 88 + 34 * staffIndex, frameY - frameHeight / 2
          + 50 + 15, 10, 14);
    }
  }

  /**
   * Promotion panel in a 5 by 2 grid. Each cell shows the item's icon, or uiImages[7] when locked
   * or unusable for this shop, plus its price or the running marker. Below the grid, the
   * selection's description scrolls. Closing returns to state 5.
   */
  private void drawPromotionList(Graphics g) {
    drawExpandingFrame(g, 166, 225);
    if (xcImages == null) {
      try {
        xcImages = new Image[23];
        xcImages[0] = Image.createImage("/wenzi/jzxm3.png");
        xcImages[1] = Image.createImage("/menu/shangpinlan.png");
        xcImages[2] = Image.createImage("/wenzi/jxz.png");
        for (int i = 0; i < 10; i++) {
          xcImages[i + 3] = Image.createImage(new StringBuffer()
              .append("/xc/").append(i).append(".png").toString());
          xcImages[i + 13] = Image.createImage(new StringBuffer()
              .append("/xc/m").append(i).append(".png").toString());
        }

      } catch (Exception exception) {
        System.out.println("Load XchdListImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      promotionIndex = 0;
      xcImages = null;
      frameReady = false;
      frameCloseRequested = false;
      setButtons(false, 0, 1);
      state = 5;
      return;
    }
    if (frameReady) {
      setButtons(false, 0, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(xcImages[0], 120, frameY
        - frameHeight / 2,
          17);
      for (int row = 0; row < 5; row++) {
        for (int col = 0; col < 2; col++) {
          g.drawImage(xcImages[1], 58 + col * 75, frameY - frameHeight / 2
            + 40 + row * 28, 3);
          if (promotionLocked[row * 2 + col] != 1 && promotionBonus[row * 2 + col][hoverTile - firstShopIndex] != 1) {
            g.drawImage(xcImages[row * 2 + col + 3], 58 + col * 75, frameY
              - frameHeight / 2 +
                40 + row * 28, 3);
          } else {
            g.drawImage(uiImages[7], 58 + col * 75, frameY - frameHeight / 2
              + 40 + row * 28, 3);
          }
          if (promotionIndex == row * 2 + col) {
            g.setColor(255, 125, 47);
            g.fillRect(71 + col * 75, frameY - frameHeight / 2
                + 27 + row * 28, 51, 12);
            drawBlinkSprite(g, 58 + col * 75, frameY - frameHeight / 2
              + 40 + row * 28,
                7, 7);
          }
          g.drawImage(xcImages[row * 2 + col + 13], 71 + col * 75, frameY
            - frameHeight / 2 +
              27 + row * 28, 20);
          if (shopPromotion[hoverTile - firstShopIndex][0] == row * 2 + col) {
            g.drawImage(xcImages[2], 71 + col * 75, frameY - frameHeight / 2
              + 40 + row * 28, 20);
          } else {
            g.drawImage(uiImages[0], 71 + col * 75, frameY - frameHeight / 2
              + 40 + row * 28, 20);
            drawNumber(g, 81 + col * 75, frameY - frameHeight / 2
              + 45 + row * 28, promotionPrices[row * 2 + col], 0);
          }
        }

      }

      g.setColor(255, 125, 47);
      g.fillRect(41, frameY - frameHeight / 2 + 168, 158, 2);
      g.setColor(255, 255, 255);
      drawWrappedText(
          g,
          new StringBuffer()
            .append(promotionDescriptions[promotionIndex])
            .append("~\u5ba3\u4f20\u4ef7\u683c\uff1a")
            .append(promotionPrices[promotionIndex])
            .append("\uff01~\u6301\u7eed\u65f6\u95f4\uff1a")
            .append(promotionDurations[promotionIndex] * promotionTimeRate / 100)
            .append("\u79d2\uff01").toString(), 42, frameY - frameHeight / 2
              + 170, 156, 41, 0);
    }
  }

  /**
   * Plan panel in a 3 by 3 grid. A running plan shows a bar of remaining * 30 / duration. An idle
   * plan shows its button, then ghyImages[3] when startable, uiImages[5] when unaffordable or
   * missing prerequisites, or uiImages[3] when finished. Closing goes straight to the map.
   */
  private void drawPlanList(Graphics g) {
    drawExpandingFrame(g, 138, 225);
    if (ghyImages == null) {
      try {
        ghyImages = new Image[14];
        ghyImages[0] = Image.createImage("/menu/shangpinlan.png");
        ghyImages[1] = Image.createImage("/menu/yinjin.png");
        ghyImages[2] = Image.createImage("/menu/yinjin2.png");
        ghyImages[3] = Image.createImage("/wenzi/yanfa.png");
        ghyImages[4] = Image.createImage("/menu/yanfazhong.png");
        for (int i = 1; i < 10; i++) {
          ghyImages[i + 4] = Image.createImage(new StringBuffer()
              .append("/yjtb/ghy").append(i).append(".png").toString());
        }

      } catch (Exception exception) {
        System.out.println("Load GhyListImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      planIndex = 0;
      ghyImages = null;
      frameReady = false;
      frameCloseRequested = false;
      state = 0;
      return;
    }
    if (frameReady) {
      setButtons(false, 0, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(buildingImages[6 + hoverTile], 120, frameY
        - frameHeight / 2,
          17);
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 3; col++) {
          g.drawImage(ghyImages[0], 80 + col * 38, frameY - frameHeight / 2
            + 32 + row * 45, 3);
          g.drawImage(ghyImages[5 + row * 3 + col], 80 + col * 38, frameY - frameHeight / 2
            + 32 + row * 45, 3);
          if (planResearch[row * 3 + col] > 2) {
            g.drawImage(ghyImages[4], 80 + col * 38, frameY - frameHeight / 2
              + 54 + row * 45, 3);
            g.setColor(162, 255, 0);
            g.fillRect(80 + col * 38 - 15, frameY - frameHeight / 2
                + 54 + row * 45 + 5,
                planResearch[row * 3 + col] * 30 / planDurations[row * 3 + col], 2);
          } else {
            if (planIndex == row * 3 + col) {
              g.drawImage(ghyImages[2], 80 + col * 38, frameY - frameHeight / 2
                  + 54 + row * 45, 3);
            } else {
              g.drawImage(ghyImages[1], 80 + col * 38, frameY - frameHeight / 2
                  + 54 + row * 45, 3);
            }
            if (planResearch[row * 3 + col] == 0) {
              if (cash >= planPrices[row * 3 + col]
                  && hasPrerequisites(row * 3 + col)) {
                g.drawImage(ghyImages[3], 80 + col * 38, frameY - frameHeight / 2
                  + 54 + row * 45,
                    3);
              } else {
                g.drawImage(uiImages[5], 80 + col * 38, frameY - frameHeight / 2
                  + 54 + row * 45,
                      3);
              }
            } else if (planResearch[row * 3 + col] == 2) {
              g.drawImage(uiImages[3], 80 + col * 38, frameY - frameHeight / 2
                  + 54 + row * 45, 3);
            }
          }
          if (planIndex == row * 3 + col) {
            drawBlinkSprite(g, 80 + col * 38, frameY - frameHeight / 2
              + 32 + row * 45,
                7, 7);
          }
        }

      }

      g.setColor(255, 125, 47);
      g.fillRect(55, frameY - frameHeight / 2 + 158, 130, 2);
      g.setColor(255, 255, 255);
      drawWrappedText(g,
        new StringBuffer().append(planDescriptions[planIndex])
            .append("~\u7814\u53d1\u4ef7\u683c\uff1a").append(planPrices[planIndex])
            .append("\uff01~\u7814\u53d1\u65f6\u95f4\uff1a")
            .append(planDurations[planIndex] * researchTimeRate / 100).append("\u79d2\uff01")
            .append(planRequirementTexts[planIndex]).toString(), 56, frameY - frameHeight / 2
              + 160, 126, 51, 0);
    }
  }

  /**
   * Adds k to column j of the current month (row month - 1) and to the net in column 7. Column 6
   * (sales) adds to the net, and every other column subtracts. A sale of 86 raises columns 6 and 7
   * by 86, while a purchase of 114 raises column 1 and lowers column 7. Column 5 counts only when
   * building i is built. i = -1 clears all twelve months and puts upkeep for built shops into the
   * current month.
   */
  private void addMonthlyReport(int i, int j, int k) {
    if (i == -1) {
      for (int m = 0; m < 12; m++) {
        for (int n = 0; n < 8; n++) {
          monthlyReport[m][n] = 0;
        }
      }
      for (int shop = 0; shop < 5; shop++) {
        if (buildingGroups[shop + firstShopIndex] == 2) {
          monthlyReport[month - 1][5] += monthlyUpkeep;
        }
      }
      return;
    }
    if (j != 5 || buildingGroups[i] == 2) {
      monthlyReport[month - 1][j] += k;
    }
    if (j == 6) {
      monthlyReport[month - 1][7] += k;
      return;
    }
    monthlyReport[month - 1][7] -= k;
  }

  /**
   * Per-shop report holding income, spend, income minus spend, and a running balance. j = 0
   * records income and j = 1 records spend; column 2 is recomputed after every entry, and column 3
   * moves by the signed amount. With 500 in and 200 out, a sale of 86 leaves 586, 200 and 386. i =
   * -1 resets columns 0 to 2, charges built shops one month's upkeep, and carries column 3 over.
   */
  private void addShopReport(int i, int j, int k) {
    if (i == -1) {
      for (int shop = 0; shop < 5; shop++) {
        for (int n = 0; n < 3; n++) {
          shopReport[shop][n] = 0;
        }
        if (buildingGroups[shop + firstShopIndex] == 2) {
          shopReport[shop][1] = monthlyUpkeep;
          shopReport[shop][3] -= monthlyUpkeep;
        }
      }
      return;
    }
    shopReport[i][j] += k;
    shopReport[i][2] = shopReport[i][0] - shopReport[i][1];
    if (j == 0) {
      shopReport[i][3] += k;
    }
    if (j == 1) {
      shopReport[i][3] -= k;
    }
  }

  /**
   * Daily random events run only after the tutorial (from winStage; 100 is the intro before it).
   * start=true may begin one; start=false ends the current one and its effects, then starts the
   * cool-down.
   */
  private void processDailyEvent(boolean start) {
    if (stage >= winStage && stage != 100) {
      // A one-time bailout of 3000 when cash drops below 1000; bailoutUsed is saved. It waits for
      // the day's start call, so that an ending event is still taken down.
      if (start && bailoutUsed == 0 && cash < 1000) {
        showMessage(51);
        bailoutUsed = 1;
        changeCash(true, 3000);
        return;
      }
      if (start) {
        if (eventTimers[0] >= 0 || eventTimers[0] < -1) {
          return;
        }
        // Half of all days (roll below 50) start an event. Below 6000 cash, only events 0 and 6
        // occur; otherwise roll % 7 is used, swapped in sequence when a building is unbuilt. For
        // example, 3 without tile 7 becomes 4, then 5 without tile 5, then 2 without tile 8. The
        // message shown is 43 + event.
        int roll = randomInt(100);
        if (roll < 50) {
          if (cash < 6000) {
            eventTimers[0] = roll % 2 * 6;
          } else {
            eventTimers[0] = roll % 7;
            if (eventTimers[0] == 1 && buildingGroups[6] < 2) {
              eventTimers[0] = 6;
            } else if (eventTimers[0] == 3 && buildingGroups[7] < 2) {
              eventTimers[0]++;
            }
            if (eventTimers[0] == 4 && buildingGroups[5] < 2) {
              eventTimers[0]++;
            }
            if (eventTimers[0] == 5 && buildingGroups[8] < 2) {
              eventTimers[0] = 2;
            }
          }
          showMessage(eventTimers[0] + 43);
        }
      }
      // Event n sets, or on end clears, the day counter eventTimers[n + 1]. handleKeyUpdate counts
      // that counter down and the hourly sale reads it. Events 0 and 2 also shift population and
      // every shop's traffic, and reverse the shift on end.
      switch (eventTimers[0]) {
        case 0:
          if (start) {
            population += 20;
            if (population > populationMax) {
              population = populationMax;
            }
            for (int i = 0; i < 5; i++) {
              shopTraffic[i] += 2;
            }
            eventTimers[1] = 10;
            break;
          }
          population -= 20;
          for (int i = 0; i < 5; i++) {
            shopTraffic[i] -= 2;
          }
          eventTimers[1] = 0;
          break;

        case 1:
          if (start) {
            eventTimers[2] = 10;
            break;
          }
          eventTimers[2] = 0;
          break;

        case 2:
          if (start) {
            population -= 10;
            for (int i = 0; i < 5; i++) {
              shopTraffic[i]--;
            }
            eventTimers[3] = 10;
            break;
          }
          population += 10;
          for (int i = 0; i < 5; i++) {
            shopTraffic[i]++;
          }
          eventTimers[3] = 0;
          break;

        case 3:
          if (start) {
            eventTimers[4] = 15;
            break;
          }
          eventTimers[4] = 0;
          break;

        case 4:
          if (start) {
            eventTimers[5] = 8;
            break;
          }
          eventTimers[5] = 0;
          break;

        case 5:
          if (start) {
            eventTimers[6] = 8;
            break;
          }
          eventTimers[6] = 0;
          break;

        case 6:
          if (start) {
            eventTimers[7] = 15;
            break;
          }
          eventTimers[7] = 0;
          break;

        default:
          break;
      }
      // Ending any event starts the cool-down at -2.
      if (!start) {
        eventTimers[0] = -2;
      }
    }
  }

  /**
   * Applies a finished training. 0 unlocks training 1 and the second staff slot of every shop, and
   * 1 unlocks the third slot. 2 sets staffTimeRate to 150, so hires last 50% longer, and 3 sets
   * staffCostRate to 80.
   */
  private void finishTraining(int i) {
    switch (i) {
      case 0:
        trainingResearch[1] = 0;
        for (int shop = 0; shop < 5; shop++) {
          staffTimers[shop][1] = 0;
        }
        showToast("\u7814\u53d1\u6210\u529f\uff0c\u5f00\u542f\u7b2c\u4e8c\u79cd\u96c7\u7528\u4eba\u5458\uff01", 50);
        return;

      case 1:
        for (int shop = 0; shop < 5; shop++) {
          staffTimers[shop][2] = 0;
        }
        showToast("\u7814\u53d1\u6210\u529f\uff0c\u5f00\u542f\u7b2c\u4e09\u79cd\u96c7\u7528\u4eba\u5458\uff01", 50);
        return;

      case 2:
        staffTimeRate = 150;
        showToast("\u7814\u53d1\u6210\u529f\uff0c\u589e\u52a0\u96c7\u4f63\u4eba\u545850%\u65f6\u95f4\uff01", 50);
        return;

      case 3:
        staffCostRate = 80;
        showToast("\u7814\u53d1\u6210\u529f\uff0c\u964d\u4f4e\u96c7\u4f63\u4eba\u545820%\u8d39\u7528\uff01", 50);
        break;

      default:
        break;
    }
  }

  /**
   * Tech panel. Three row tabs are drawn with the highlighted frame and the caption set 7 to 9 for
   * the active row, and 10 to 12 for the others. Below them the row's entries sit four to a line,
   * 38 px by 44 px apart, each with a bar, status or button as in the plan panel.
   */
  private void drawTechList(Graphics g) {
    drawExpandingFrame(g, 180, 225);
    if (kyImages == null) {
      try {
        kyImages = new Image[29];
        kyImages[0] = Image.createImage("/menu/shangpinlan.png");
        kyImages[1] = Image.createImage("/menu/yinjin.png");
        kyImages[2] = Image.createImage("/menu/yinjin2.png");
        kyImages[3] = Image.createImage("/wenzi/yanfa.png");
        kyImages[4] = Image.createImage("/menu/yanfazhong.png");
        kyImages[5] = Image.createImage("/menu/jianzhukuang.png");
        kyImages[6] = Image.createImage("/menu/jianzhukuang2.png");
        for (int i = 0; i < 6; i++) {
          kyImages[i + 7] = Image.createImage(new StringBuffer()
              .append("/wenzi/ky").append(i + 1).append(".png").toString());
        }

        for (int i = 1; i < 6; i++) {
          kyImages[i + 12] = Image.createImage(new StringBuffer()
              .append("/yjtb/ky").append(i).append(".png").toString());
        }

        // Slots 18 to 22 reuse promotion icons 4, 2, 3, 7 and 8 for row 1, matching the promotions
        // that row unlocks. Slots 13 to 17 serve row 0, and 23 to 28 serve row 2.
        kyImages[18] = Image.createImage("/xc/4.png");
        kyImages[19] = Image.createImage("/xc/2.png");
        kyImages[20] = Image.createImage("/xc/3.png");
        kyImages[21] = Image.createImage("/xc/7.png");
        kyImages[22] = Image.createImage("/xc/8.png");
        for (int i = 6; i < 12; i++) {
          kyImages[i + 17] = Image.createImage(new StringBuffer()
              .append("/yjtb/ky").append(i).append(".png").toString());
        }

      } catch (Exception exception) {
        System.out.println("Load KyyListImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      techRow = 0;
      techCol = 0;
      techMode = 0;
      kyImages = null;
      frameReady = false;
      frameCloseRequested = false;
      state = 0;
      return;
    }
    if (frameReady) {
      setButtons(false, 0, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(buildingImages[6 + hoverTile], 120, frameY
        - frameHeight / 2,
          17);
      for (int i = 0; i < 3; i++) {
        g.drawImage(kyImages[i == techRow ? 5 : 6], 63 + i * 57, frameY - frameHeight / 2
          + 37, 3);
        g.drawImage(kyImages[i == techRow ? i + 7 : i + 7 + 3], 63 + i * 57, frameY
          - frameHeight / 2 +
            37, 3);
      }

      for (int i = 0; i < techResearch[techRow].length; i++) {
        g.drawImage(kyImages[0], 63 + 38 * (i % 4), frameY - frameHeight / 2
          + 60 + 44 * (i / 4), 3);
        g.drawImage(kyImages[i + 13 + techRow * 5], 63 + 38 * (i % 4), frameY
          - frameHeight / 2 +
            60 + 44 * (i / 4), 3);
        if (techResearch[techRow][i] > 2) {
          g.drawImage(kyImages[4], 63 + 38 * (i % 4), frameY - frameHeight / 2
            + 82 + 44 * (i / 4), 3);
          g.setColor(162, 255, 0);
          g.fillRect(63 + 38 * (i % 4) - 15, frameY - frameHeight / 2
              + 82 + 44 * (i / 4) + 5,
              techResearch[techRow][i] * 30 / techDurations[techRow][i],
              2);
        } else {
          if (techCol == i) {
            g.drawImage(kyImages[2], 63 + 38 * (i % 4), frameY - frameHeight / 2
                + 82 + 44 * (i / 4), 3);
          } else {
            g.drawImage(kyImages[1], 63 + 38 * (i % 4), frameY - frameHeight / 2
                + 82 + 44 * (i / 4), 3);
          }
          if (techResearch[techRow][i] == 0) {
            if (cash < techPrices[techRow][i]) {
              g.drawImage(uiImages[5], 63 + 38 * (i % 4), frameY - frameHeight / 2
                  + 82 + 44 * (i / 4), 3);
            } else {
              g.drawImage(kyImages[3], 63 + 38 * (i % 4), frameY - frameHeight / 2
                  + 82 + 44 * (i / 4), 3);
            }
          } else if (techResearch[techRow][i] == 2) {
            g.drawImage(uiImages[3], 63 + 38 * (i % 4), frameY - frameHeight / 2
                + 82 + 44 * (i / 4), 3);
          }
        }
        if (techCol == i && techMode == 1) {
          drawBlinkSprite(g, 63 + 38 * (i % 4), frameY - frameHeight / 2
            + 60 + 44 * (i / 4),
              7, 7);
        }
      }

      g.setColor(255, 125, 47);
      g.fillRect(35, frameY - frameHeight / 2 + 147, 170, 2);
      g.setColor(255, 255, 255);
      drawWrappedText(
          g,
          new StringBuffer()
            .append(techDescriptions[techRow][techCol])
            .append("~\u7814\u53d1\u4ef7\u683c\uff1a")
            .append(techPrices[techRow][techCol])
            .append("\uff01~\u7814\u53d1\u65f6\u95f4\uff1a")
            .append(techDurations[techRow][techCol] * researchTimeRate / 100)
            .append("\u79d2\uff01").toString(), 35, frameY - frameHeight / 2
              + 150, 170, 62, 0);
    }
  }

  /**
   * Training panel with four entries 38 px apart. A locked entry (1) gets uiImages[7] over its
   * icon and uiImages[5] on its button. Closing goes to the map.
   */
  private void drawTrainingList(Graphics g) {
    drawExpandingFrame(g, 166, 225);
    if (pxImages == null) {
      try {
        pxImages = new Image[9];
        pxImages[0] = Image.createImage("/menu/shangpinlan.png");
        pxImages[1] = Image.createImage("/menu/yinjin.png");
        pxImages[2] = Image.createImage("/menu/yinjin2.png");
        pxImages[3] = Image.createImage("/wenzi/yanfa.png");
        pxImages[4] = Image.createImage("/menu/yanfazhong.png");
        for (int i = 1; i < 5; i++) {
          pxImages[i + 4] = Image.createImage(new StringBuffer()
              .append("/yjtb/px").append(i).append(".png").toString());
        }

      } catch (Exception exception) {
        System.out.println("Load PxyListImage ERR!");
      }
    }
    if (frameReady && frameCloseRequested) {
      trainingIndex = 0;
      pxImages = null;
      frameReady = false;
      frameCloseRequested = false;
      state = 0;
      return;
    }
    if (frameReady) {
      setButtons(false, 0, 1);
      g.drawImage(frameImages[8], 120, frameY
        - frameHeight / 2 - 5, 17);
      g.drawImage(buildingImages[6 + hoverTile], 120, frameY
        - frameHeight / 2,
          17);
      for (int i = 0; i < 4; i++) {
        g.drawImage(pxImages[0], 64 + i * 38, frameY - frameHeight / 2
          + 37, 3);
        g.drawImage(pxImages[i + 5], 64 + i * 38, frameY - frameHeight / 2
          + 37, 3);
        if (trainingResearch[i] > 2) {
          g.drawImage(pxImages[4], 64 + i * 38, frameY - frameHeight / 2
            + 59, 3);
          g.setColor(162, 255, 0);
          g.fillRect(64 + i * 38 - 15, frameY - frameHeight / 2
              + 59 + 5,
              trainingResearch[i] * 30 / trainingDurations[i], 2);
        } else {
          if (trainingIndex == i) {
            g.drawImage(pxImages[2], 64 + i * 38, frameY - frameHeight / 2
                + 59, 3);
          } else {
            g.drawImage(pxImages[1], 64 + i * 38, frameY - frameHeight / 2
                + 59, 3);
          }
          if (trainingResearch[i] == 0) {
            if (cash < trainingPrices[i]) {
              g.drawImage(uiImages[5], 64 + i * 38, frameY - frameHeight / 2
                  + 59, 3);
            } else {
              g.drawImage(pxImages[3], 64 + i * 38, frameY - frameHeight / 2
                  + 59, 3);
            }
          } else if (trainingResearch[i] == 2) {
            g.drawImage(uiImages[3], 64 + i * 38, frameY - frameHeight / 2
                + 59, 3);
          } else if (trainingResearch[i] == 1) {
            g.drawImage(uiImages[7], 64 + i * 38, frameY - frameHeight / 2
                + 37, 3);
            g.drawImage(uiImages[5], 64 + i * 38, frameY - frameHeight / 2
                + 59, 3);
          }
        }
        if (trainingIndex == i) {
          drawBlinkSprite(g, 64 + i * 38, frameY - frameHeight / 2
            + 37, 7, 7);
        }
      }

      g.setColor(255, 125, 47);
      g.fillRect(41, frameY - frameHeight / 2 + 72, 158, 2);
      g.setColor(255, 255, 255);
      drawWrappedText(
          g,
          new StringBuffer()
            .append(trainingDescriptions[trainingIndex])
            .append("~\u57f9\u8bad\u4ef7\u683c\uff1a")
            .append(trainingPrices[trainingIndex])
            .append("\uff01~\u57f9\u8bad\u65f6\u95f4\uff1a")
            .append(trainingDurations[trainingIndex] * researchTimeRate / 100)
            .append("\u79d2\uff01").toString(), 41, frameY - frameHeight / 2
              + 75, 126, 137, 0);
    }
  }

  /**
   * Drops the wrapped text that every drawWrappedText caller shares, and restarts its scroll 20 px
   * below the box top. Call it whenever the shown text changes, or the old lines stay.
   */
  private void clearTextCache() {
    textLines = null;
    textScroll = -20;
  }

  /**
   * Draws s wrapped to width k inside the clip box (i, j, k, l), passing "~" to TextWrapper.wrap
   * as the marker the composed descriptions use. The wrap is cached in textLines, so s is read
   * only when the cache is empty. Text scrolls up 1 px per frame and restarts from the box bottom
   * once the last line passes the top; 3 lines of 12 px restart after textScroll exceeds 36.
   */
  private void drawWrappedText(Graphics g, String s, int i, int j, int k, int l,
      int i1) {
    g.setClip(i, j, k, l);
    if (i1 == 0) {
      g.setColor(63, 29, 27);
    } else {
      g.setColor(255, 125, 47);
    }
    if (textLines == null) {
      textLines = TextWrapper.wrap(s, GameFont.font, k, "~");
    }
    for (int line = 0; line < textLines.size(); line++) {
      g.drawString((String) textLines.elementAt(line), i, j + line
        * GameFont.lineHeight -
          textScroll, 20);
    }

    textScroll++;
    if (j + textLines.size() * GameFont.lineHeight
        - textScroll < j) {
      textScroll = -l;
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Starts a toast unless the same text is already showing, and always runs it for 50 frames.
   */
  private void showToast(String s, int i) {
    if (!toastText.equals(s)) {
      toastText = s;
      toastTicks = 50;
      toastWidth = 0;
    }
  }

  /**
   * Side tip panel, drawn only when Main.game.viewMode is 1. tipState 0 slides in 22 px per frame
   * from -88 to 0 (four frames), 1 is shown, 2 slides out 11 px per frame (eight frames), and 3 is
   * hidden. While hidden on the map or in the build panel, it takes tipPending as its target. A
   * changed target, or leaving those modes, slides it out.
   */
  private void drawTip(Graphics g) {
    if (Main.game.viewMode == 1) {
      if (tipState < 3) {
        g.drawImage(tipImages[1], tipX, tipY, 20);
        g.drawImage(buildingImages[6 + tipTarget], tipX + 4, tipY + 7, 20);
        // Built shops show their shelves, the four report cells (negatives drawn as magnitudes in
        // style 2), and bars for the first running hire and the promotion. Other tiles show their
        // scrolling description.
        if (buildingGroups[tipTarget] == 2 && tipTarget > firstShopIndex - 1
            && tipTarget < firstShopIndex + 5) {
          g.drawImage(tipImages[0], tipX + 4, tipY + 59, 20);
          for (int i = 0; i < 3; i++) {
            g.drawImage(tipImages[2], tipX + 16 + i * 24, tipY + 34, 3);
            if (shelfStock[tipTarget - firstShopIndex][i] > 0) {
              g.drawImage(iconImages[(tipTarget - firstShopIndex) * 5
                    + shelfGoods[tipTarget - firstShopIndex][i]], tipX + 16 + i * 24, tipY
                    + 34, 3);
              drawNumber(g, tipX + 12 + i * 24, tipY + 49, shelfStock[tipTarget
                  - firstShopIndex][i],
                  0);
            }
          }

          for (int i = 0; i < 4; i++) {
            if (shopReport[tipTarget - firstShopIndex][i] >= 0) {
              drawNumber(g, tipX + 48, tipY + 65 + i * 14, shopReport[tipTarget
                  - firstShopIndex][i],
                  0);
            } else {
              drawNumber(g, tipX + 48, tipY + 65 + i * 14, -shopReport[tipTarget
                  - firstShopIndex][i],
                  2);
            }
          }

          boolean flag = false;
          for (int i = 0; i < 3; i++) {
            if (staffTimers[tipTarget - firstShopIndex][i] <= 2) {
              continue;
            }
            flag = true;
            g.setColor(17, 35, 15);
            g.fillRect(tipX + 30, tipY + 121, 30, 3);
            g.setColor(64, 238, 45);
            // The hire bar divides by the scaled full duration, so remaining * 30 / (duration *
            // staffTimeRate / 100) fills 30 px at the start.
            g.fillRect(tipX + 30, tipY + 122, staffTimers[tipTarget - firstShopIndex][i] * 30
                / (staffDurations[tipTarget - firstShopIndex][i] * staffTimeRate / 100), 2);
            break;
          }

          if (!flag) {
            g.drawImage(tipImages[3], tipX + 35, tipY + 115, 20);
          }
          if (shopPromotion[tipTarget - firstShopIndex][0] >= 0) {
            g.setColor(17, 35, 15);
            g.fillRect(tipX + 30, tipY + 135, 30, 3);
            g.setColor(64, 238, 45);
            g.fillRect(tipX + 30, tipY + 136, shopPromotion[tipTarget - firstShopIndex][1] * 30
                / (promotionDurations[shopPromotion[tipTarget - firstShopIndex][0]] * promotionTimeRate / 100), 2);
          } else {
            g.drawImage(tipImages[3], tipX + 35, tipY + 129, 20);
          }
        } else {
          g.setColor(255, 125, 47);
          g.fillRect(tipX + 3, tipY + 22, 76, 2);
          drawWrappedText(g, buildingDescriptions[tipTarget], tipX + 5, tipY + 24, 72, 119, 1);
        }
        if (tipPending != tipTarget) {
          tipState = 2;
        } else if (state != 0 || menuMode != 0 && menuMode != 1) {
          tipState = 2;
          tipPending = tipTarget;
        }
        if (tipState == 0) {
          tipX += 22;
          if (tipX >= 0) {
            tipX = 0;
            tipState = 1;
          }
        } else if (tipState == 2) {
          tipX -= 11;
          if (tipX <= -88) {
            tipX = -88;
            tipState = 3;
          }
        }
      } else if (state == 0 && (menuMode == 0 || menuMode == 1)
          && tipPending >= 0) {
        tipState = 0;
        tipTarget = tipPending;
        clearTextCache();
      }
    }
  }

  /**
   * Saves the game. The field order here must match loadGame exactly, since
   * the stream has no tags.
   */
  public final void saveGame() {
    try {
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      // bailoutUsed comes first and storyTicks last. Array lengths are taken from the arrays
      // themselves, so a save reads back only into arrays of the same sizes.
      dataoutputstream.writeInt(bailoutUsed);
      dataoutputstream.writeInt(stage);
      dataoutputstream.writeInt(cash);
      dataoutputstream.writeInt(year);
      dataoutputstream.writeInt(month);
      dataoutputstream.writeInt(day);
      dataoutputstream.writeInt(population);
      for (int i = 0; i < shopTraffic.length; i++) {
        dataoutputstream.writeInt(shopTraffic[i]);
      }

      for (int j = 0; j < buildingGroups.length; j++) {
        dataoutputstream.writeInt(buildingGroups[j]);
      }

      dataoutputstream.writeInt(shelfCount);
      dataoutputstream.writeInt(purchaseAmount);
      for (int k = 0; k < shelfGoods.length; k++) {
        for (int i1 = 0; i1 < shelfGoods[k].length; i1++) {
          dataoutputstream.writeInt(shelfGoods[k][i1]);
          dataoutputstream.writeInt(shelfStock[k][i1]);
        }

      }

      dataoutputstream.writeInt(costRate);
      dataoutputstream.writeInt(sellRate);
      for (int l = 0; l < goodsUnlocked.length; l++) {
        dataoutputstream.writeInt(goodsUnlocked[l]);
      }

      dataoutputstream.writeInt(staffCostRate);
      dataoutputstream.writeInt(staffTimeRate);
      for (int j1 = 0; j1 < staffTimers.length; j1++) {
        for (int j2 = 0; j2 < staffTimers[j1].length; j2++) {
          dataoutputstream.writeInt(staffTimers[j1][j2]);
        }

      }

      dataoutputstream.writeInt(promotionTimeRate);
      for (int k1 = 0; k1 < shopPromotion.length; k1++) {
        for (int k2 = 0; k2 < shopPromotion[k1].length; k2++) {
          dataoutputstream.writeInt(shopPromotion[k1][k2]);
        }

      }

      for (int l1 = 0; l1 < promotionLocked.length; l1++) {
        dataoutputstream.writeInt(promotionLocked[l1]);
      }

      dataoutputstream.writeInt(researchTimeRate);
      for (int i2 = 0; i2 < planResearch.length; i2++) {
        dataoutputstream.writeInt(planResearch[i2]);
      }

      for (int j3 = 0; j3 < techResearch.length; j3++) {
        for (int l4 = 0; l4 < techResearch[j3].length; l4++) {
          dataoutputstream.writeInt(techResearch[j3][l4]);
        }

      }

      for (int k3 = 0; k3 < trainingResearch.length; k3++) {
        dataoutputstream.writeInt(trainingResearch[k3]);
      }

      for (int l2 = 0; l2 < monthlyReport.length; l2++) {
        for (int i4 = 0; i4 < monthlyReport[l2].length; i4++) {
          dataoutputstream.writeInt(monthlyReport[l2][i4]);
        }

      }

      for (int i3 = 0; i3 < shopReport.length; i3++) {
        for (int j4 = 0; j4 < shopReport[i3].length; j4++) {
          dataoutputstream.writeInt(shopReport[i3][j4]);
        }

      }

      for (int k4 = 0; k4 < eventTimers.length; k4++) {
        dataoutputstream.writeInt(eventTimers[k4]);
      }

      dataoutputstream.writeInt(storyTicks);
      byte abyte0[] = bytearrayoutputstream.toByteArray();
      // The bytes go to record 1 of Main.game.saveStore, the record loadGame reads.
      Main.game.saveStore.write(1, abyte0, 0, abyte0.length);
      dataoutputstream.close();
      bytearrayoutputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Reads back in the same order as saveGame. Any exception leaves the fields partly loaded.
   */
  private void loadGame() {
    try {
      // Fields are overwritten in place as they are read, into arrays that already exist at their
      // saved sizes.
      byte abyte0[] = Main.game.saveStore.read(1);
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      bailoutUsed = datainputstream.readInt();
      stage = datainputstream.readInt();
      cash = datainputstream.readInt();
      year = datainputstream.readInt();
      month = datainputstream.readInt();
      day = datainputstream.readInt();
      population = datainputstream.readInt();
      for (int i = 0; i < shopTraffic.length; i++) {
        shopTraffic[i] = datainputstream.readInt();
      }

      for (int j = 0; j < buildingGroups.length; j++) {
        buildingGroups[j] = datainputstream.readInt();
      }

      shelfCount = datainputstream.readInt();
      purchaseAmount = datainputstream.readInt();
      for (int k = 0; k < shelfGoods.length; k++) {
        for (int i1 = 0; i1 < shelfGoods[k].length; i1++) {
          shelfGoods[k][i1] = datainputstream.readInt();
          shelfStock[k][i1] = datainputstream.readInt();
        }

      }

      costRate = datainputstream.readInt();
      sellRate = datainputstream.readInt();
      for (int l = 0; l < goodsUnlocked.length; l++) {
        goodsUnlocked[l] = datainputstream.readInt();
      }

      staffCostRate = datainputstream.readInt();
      staffTimeRate = datainputstream.readInt();
      for (int j1 = 0; j1 < staffTimers.length; j1++) {
        for (int j2 = 0; j2 < staffTimers[j1].length; j2++) {
          staffTimers[j1][j2] = datainputstream.readInt();
        }

      }

      promotionTimeRate = datainputstream.readInt();
      for (int k1 = 0; k1 < shopPromotion.length; k1++) {
        for (int k2 = 0; k2 < shopPromotion[k1].length; k2++) {
          shopPromotion[k1][k2] = datainputstream.readInt();
        }

      }

      for (int l1 = 0; l1 < promotionLocked.length; l1++) {
        promotionLocked[l1] = datainputstream.readInt();
      }

      researchTimeRate = datainputstream.readInt();
      for (int i2 = 0; i2 < planResearch.length; i2++) {
        planResearch[i2] = datainputstream.readInt();
      }

      for (int j3 = 0; j3 < techResearch.length; j3++) {
        for (int l4 = 0; l4 < techResearch[j3].length; l4++) {
          techResearch[j3][l4] = datainputstream.readInt();
        }

      }

      for (int k3 = 0; k3 < trainingResearch.length; k3++) {
        trainingResearch[k3] = datainputstream.readInt();
      }

      for (int l2 = 0; l2 < monthlyReport.length; l2++) {
        for (int i4 = 0; i4 < monthlyReport[l2].length; i4++) {
          monthlyReport[l2][i4] = datainputstream.readInt();
        }

      }

      for (int i3 = 0; i3 < shopReport.length; i3++) {
        for (int j4 = 0; j4 < shopReport[i3].length; j4++) {
          shopReport[i3][j4] = datainputstream.readInt();
        }

      }

      for (int k4 = 0; k4 < eventTimers.length; k4++) {
        eventTimers[k4] = datainputstream.readInt();
      }

      storyTicks = datainputstream.readInt();
      datainputstream.close();
      bytearrayinputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Story pages on black. Page endingPage is wrapped once to 180 px, and that first frame only
   * wraps. The text scrolls up 1 px per frame from y 270, and each line brightens towards (242,
   * 182, 68) while 80 < y <= 260 and darkens above that. After the last line leaves, page 0 starts
   * the tutorial at stage 0 and page 1 increments stage, each returning to the map with a fade-in;
   * page 2 calls Main.game.openScreen(3).
   */
  private void drawCredits(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (creditsLines == null) {
      creditsLines = TextWrapper.wrap(endingTexts[endingPage], GameFont.font, 180, "~");
      creditsColors = new int[creditsLines.size()][3];
    } else {
      for (int i = 0; i < creditsLines.size(); i++) {
        if (creditsY + i * GameFont.lineHeight <= 260
            && creditsY + i * GameFont.lineHeight > 80) {
          if (creditsColors[i][0] < 242) {
            creditsColors[i][0] += 5;
          }
          if (creditsColors[i][1] < 182) {
            creditsColors[i][1] += 4;
          }
          if (creditsColors[i][2] < 68) {
            creditsColors[i][2] += 2;
          }
        } else if (creditsY + i * GameFont.lineHeight <= 80) {
          if (creditsColors[i][0] > 0) {
            creditsColors[i][0] -= 5;
          }
          if (creditsColors[i][1] > 0) {
            creditsColors[i][1] -= 4;
          }
          if (creditsColors[i][2] > 0) {
            creditsColors[i][2] -= 2;
          }
        }
        g.setColor(creditsColors[i][0], creditsColors[i][1],
            creditsColors[i][2]);
        g.drawString((String) creditsLines.elementAt(i), 30, creditsY
          + i * GameFont.lineHeight,
            20);
      }

      if (creditsY > -creditsLines.size() * GameFont.lineHeight) {
        creditsY--;
      } else {
        if (endingPage == 0) {
          stage = 0;
        } else {
          stage++;
        }
        creditsLines = null;
        creditsY = 270;
        if (endingPage < 2) {
          state = 0;
          startFade(0);
        } else {
          Main.game.openScreen(3);
        }
      }
    }
    // The bottom-right label, one text on pages 0 and 1 and another on page 2, blinks on 8 of
    // every 16 frames.
    creditsTick++;
    if (creditsTick % 16 < 8) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0xffffff);
      if (endingPage < 2) {
        g.drawString("\u8df3\u8fc7", 240, 320, 40);
        return;
      }
      g.drawString("\u8fd4\u56de", 240, 320, 40);
    }
  }

  /**
   * true builds the showcase city behind the intro: everything built, 8888 cash, full population
   * and the camera at the origin. false clears the actors and starts the real game with 10000
   * cash, no residents, and only tiles 0, 4 and 9 buildable, all others locked.
   */
  private void startNewGame(boolean flag) {
    if (flag) {
      loadScene(true, -1);
      cash = 8888;
      population = populationMax;
      for (int i = 0; i < buildingGroups.length; i++) {
        buildingGroups[i] = 2;
      }

      camera.cursorX = 0;
      camera.cursorY = 0;
      camera.x = 0;
      camera.y = 0;
    } else {
      loadScene(false, -1);
      cash = 10000;
      population = 0;
      for (int i = 0; i < buildingGroups.length; i++) {
        buildingGroups[i] = 1;
      }

      buildingGroups[0] = 0;
      buildingGroups[4] = 0;
      buildingGroups[9] = 0;
    }
    Main.game.refresh();
  }

  /**
   * Chooses the hint sprite: type 1 draws it over the menu bar at x j, type 2 over carousel tile
   * j, and 0 hides it.
   */
  private void setEffect(int i, int j, int k) {
    effectType = i;
    effectArg = j;
  }

  /**
   * Mode 0 starts fully black and fades out, while mode 1 starts clear and fades to black.
   * fadeLine is one 240-pixel ARGB row that drawFade repeats for all 320 lines.
   */
  private void startFade(int i) {
    fadeMode = i;
    fadeActive = true;
    fadeLine = new int[240];
    if (fadeMode == 0) {
      fadeColor = 0xff000000;
      fadeStep = 0;
      fadeDirection = 1;
    } else if (fadeMode == 1) {
      fadeColor = 0;
      fadeStep = 0;
      fadeDirection = 0;
    }
    for (int j = 0; j < 240; j++) {
      fadeLine[j] = fadeColor;
    }

  }

  /**
   * Each frame draws the current row, changes the alpha by 0x0f and adds 2 to fadeStep. A fade
   * therefore lasts 16 frames (steps 0 to 30), after which the final colour is forced and
   * fadeActive is cleared.
   */
  private void drawFade(Graphics g) {
    if (fadeActive) {
      if (fadeLine != null) {
        for (int i = 0; i < 320; i++) {
          g.drawRGB(fadeLine, 0, 240, 0, i, 240, 1, true);
        }

      }
      if (fadeStep < 31) {
        if (fadeDirection == 0) {
          // Only the top byte changes, so the arithmetic on the signed int still works; for
          // example, 0xff000000 - 0x0f000000 = 0xf0000000.
          fadeColor += 0x0f000000;
          if (fadeStep == 30) {
            fadeColor = 0xff000000;
            if (fadeMode == 1) {
              fadeActive = false;
              fadeStep = 0;
              fadeDirection = 0;
              fadeLine = null;
            }
          }
        } else {
          fadeColor -= 0x0f000000;
          if (fadeStep == 30) {
            fadeColor = 0;
            fadeActive = false;
            fadeStep = 0;
            fadeDirection = 0;
            fadeLine = null;
          }
        }
        fadeStep += 2;
        if (fadeStep > 31) {
          fadeStep = 31;
        }
        if (fadeLine != null) {
          for (int i = 0; i < 240; i++) {
            fadeLine[i] = fadeColor;
          }

        }
      } else if (fadeStep == 31) {
        if (fadeDirection < 30) {
          fadeDirection += 2;
        } else {
          fadeStep = 0;
        }
      }
    }
  }

  /**
   * true adds the street actors for house i (0 to 3); for 0 or -1 the first group is added and the
   * method returns there. false removes every actor.
   */
  private void loadScene(boolean flag, int i) {
    if (flag) {
      if (i == 0 || i == -1) {
        addWorker(30, 30, 0, 0);
        addWorker(5, 124, 1, 0);
        addWorker(5, 124, 1, 40);
        addWorker(399, 5, 2, 80);
        addWorker(343, 400, 3, 20);
        addWorker(400, 218, 4, 100);
        addWorker(399, 5, 2, 20);
        addVehicle(131, 293, 4, 0);
        addVehicle(248, 111, 6, 0);
        addVehicle(400, 307, 2, 0);
        addVehicle(0, 122, 5, 0);
        return;
      }
      if (i == 1 || i == -1) {
        addWorker(30, 30, 0, 20);
        addWorker(343, 400, 3, 0);
        addVehicle(303, 175, 1, 0);
        return;
      }
      if (i == 2 || i == -1) {
        addWorker(5, 124, 1, 100);
        addWorker(400, 218, 4, 30);
        addVehicle(400, 200, 3, 0);
        return;
      }
      if (i == 3 || i == -1) {
        addWorker(399, 5, 2, 0);
        addWorker(400, 218, 4, 0);
        addVehicle(0, 15, 4, 0);
        return;
      }
    } else {
      actors.removeAllElements();
    }
  }

  /**
   * The game is won at 80000 cash with every buildingGroups entry built (2). It switches to story
   * page 2, whose end leaves through Main.game.openScreen(3).
   */
  private void checkVictory() {
    if (cash < 80000) {
      return;
    }
    for (int i = 0; i < buildingGroups.length; i++) {
      if (buildingGroups[i] != 2) {
        return;
      }
    }

    state = 12;
    endingPage = 2;
  }

  /**
   * Creates the camera used by the map, cursor and tile scrolling, and starts with the bailout
   * unused.
   */
  public CityGame() {
    camera = new Camera();
    bailoutUsed = 0;
  }

  /**
   * 1 loading (the initial state), 0 map, 2 options, 3 handleOptionKey's screen, 4 handleHelpKey's
   * screen, 5 shop actions, 6 goods, 7 staff, 8 promotions, 9 plans, 10 tech, 11 training, 12
   * story pages, 13 Main.game's screen.
   */
  private int state = 1;
  /**
   * Value passed to camera.update on each map tick: 0 to 3 come from key codes -1 to -4 (and
   * digits 2, 8, 4, 6), and -1 means none.
   */
  private int cursorDir = -1;
  private Camera camera;
  /**
   * -1 is the menu bar, 0 the management cursor, 1 the build carousel and 2 the monthly
   * statistics. It is set from menuIndex when the bar finishes sliding away.
   */
  private int menuMode = -1;
  /**
   * 1 once the low-cash bailout has been paid; saved with the game.
   */
  private int bailoutUsed;
  private Image loadingImages[];
  private String introTexts[] = {
      "\u9002\u5ea6\u7684\u6e38\u620f\u53ef\u5f00\u53d1\u60a8\u7684\u667a\u529b\uff0c\u8bf7\u52ff\u957f\u65f6\u95f4\u6e38\u620f\uff0c\u8bf7\u4fdd\u62a4\u60a8\u7684\u89c6\u529b\uff01",
      "\u6e38\u620f\u4e2d\u6709\u5f88\u591a\u5f88\u6709\u8da3\u7684\u4e1c\u897f\uff0c\u800c\u8fd9\u4e9b\u4e1c\u897f\u662f\u7559\u7ed9\u90a3\u4e9b\u613f\u610f\u63a2\u7d22\u7684\u4eba\u3002",
      "\u53ea\u6709\u5728\u89c4\u5212\u8bbe\u8ba1\u9662\u4e2d\u8fdb\u884c\u7814\u7a76\u540e\u624d\u53ef\u4ee5\u5efa\u9020\u76f8\u5e94\u7684\u5efa\u7b51\u7269\u3002",
      "\u6e38\u620f\u4e2d\u7814\u7a76\u548c\u5efa\u9020\u66f4\u591a\u7684\u4f4f\u5b85\u697c\u53ef\u4ee5\u589e\u52a0\u4eba\u53e3\u5165\u4f4f\u7387\u3002",
      "\u6e38\u620f\u4e2d\u5728\u90e8\u5206\u5efa\u7b51\u7269\u4e2d\u96c7\u4f63\u4eba\u5458\u53ef\u4ee5\u589e\u52a0\u5efa\u7b51\u7269\u7684\u6536\u76ca\u7387\u3002",
      "\u6bcf\u9879\u5ba3\u4f20\u6d3b\u52a8\u90fd\u6709\u5bf9\u5e94\u7684\u5efa\u7b51\u7269\uff0c\u53ea\u8981\u9009\u5bf9\u76f8\u5e94\u7684\u6d3b\u52a8\uff0c\u624d\u4f1a\u5927\u5e45\u5ea6\u589e\u52a0\u6536\u76ca\u7387\u3002",
      "\u60f3\u8981\u83b7\u5f97\u65b0\u5546\u54c1\u7684\u8d2d\u4e70\u5c31\u5fc5\u987b\u5728\u79d1\u7814\u4e2d\u5fc3\u4e2d\u8fdb\u884c\u7814\u7a76\u3002",
      "\u5728\u6e38\u620f\u4e2d\u6bcf\u4e2a\u6708\u90fd\u4f1a\u6709\u8d22\u52a1\u62a5\u8868\u7684\u7edf\u8ba1\u3002",
      "\u6e38\u620f\u4e2d\u5982\u679c\u5efa\u7b51\u7269\u4e2d\u7684\u5546\u54c1\u4e0d\u8db3\u65f6\uff0c\u5c06\u4e0d\u4f1a\u4ea7\u751f\u6536\u76ca\uff0c\u8981\u6ce8\u610f\u8865\u5145\u3002",
      "\u6e38\u620f\u4e2d\u62c6\u9664\u5efa\u7b51\u7269\u4f1a\u5f97\u5230\u90e8\u5206\u91d1\u94b1\u8865\u507f\u3002" };
  private Vector introLines;
  /**
   * Advances by 5 per loading frame; loadAssets acts on its multiples of 10 up to 100.
   */
  private int loadFrame;
  private Image backgroundImage;
  private Image uiImages[];
  private Image buildingImages[];
  private Image menuImages[];
  private Image statImages[];
  private int panelWidth = 216;
  private int panelHeight = 216;
  private int statScroll;
  private int panelOffsetY = 25;
  /**
   * Top y of the build panel: 320 when hidden, 244 at rest.
   */
  private int panelY = 320;
  private boolean panelClosing = false;
  private int mapOffsetX;
  private int selectedTile;
  /**
   * -1 idle, 0 scrolling to the next tile, 1 scrolling to the previous tile.
   */
  private int scrollDirection = -1;
  private Sprite blinkSprite;
  /**
   * Entries of 0 let drawBlinkSprite draw; the -1 entries also bob the carousel markers by 1 px.
   */
  private int blinkOffsets[] = { 0, 0, 0, -1, -1, 0, 0, -1 };
  private int blinkFrame;
  private int menuIndex;
  /**
   * Top y of the menu bar: 282 at rest, 320 fully hidden.
   */
  private int menuY = 320;
  private boolean menuOpening = false;
  private boolean menuSelectPending;
  private Sprite pointerSprite;
  private int popupIndex;
  private boolean exitConfirm;
  private Image topImages[];
  private int marqueeX;
  private int marqueeDir;
  private int marqueeTimer;
  private int arrowOffsets[] = { 0, 0, 1, 1, 2, 2, 1, 1 };
  private int arrowFrame;
  private Image arrowImages[];
  private Image popupImages[];
  private Sprite personSprite;
  private Vector actors = new Vector();
  private Actor currentActor;
  private Image carImages[];
  private Image buildingSlotImages[];
  /**
   * Tile under construction, or -1. While set, the map accepts only key code 1000 and, after the
   * tutorial, the right soft key; other keys show message 0.
   */
  private int buildingPending = -1;
  private int constructionTimer;
  private Image constructionImage;
  private Sprite constructionSprite;
  private Sprite constructionSpriteAlt;
  /**
   * Half-on, half-off pattern for the empty-shop flash.
   */
  private int tickPattern[] = { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 };
  private int tickIndex;
  /**
   * Bottom-centre anchor of each tile on the 400 by 400 map, indexed by tile.
   */
  private int tilePositions[][] = { { 111, 250 }, { 217, 89 }, { 15, 405 },
      { 378, 388 }, { 217, 300 }, { 222, 194 }, { 343, 254 }, { 49, 280 },
      { 148, 385 }, { 293, 340 }, { 352, 162 }, { 108, 145 } };
  private int tileCount = 12;
  private boolean viewDirty;
  private int hoverTile = -1;
  private Image jzListImages[];
  private int shopAction;
  private boolean demolishAsked;
  private int listSlideY[] = { 0, 0, 0, 0, 0 };
  private int listSlideTimer;
  private Image iconImages[];
  private Image listImages[];
  private int listCursor;
  private int listIndex;
  private int listMode;
  private int popupSlide;
  private int purchaseQty;
  private int purchaseMax;
  private int listTick;
  /**
   * Quantity change per frame in the goods popup: 0 down, 1 up, -1 none.
   */
  private int scrollRequest = -1;
  private Image guyongImages[];
  private int staffIndex;
  private Image xcImages[];
  private int promotionIndex;
  private Image ghyImages[];
  private int planIndex;
  /**
   * Index 0 is the current event id, -1 when a new one may roll, or -2 down to -15 while cooling
   * down. Indices 1 to 7 are the day counters the events set.
   */
  private int eventTimers[] = { -1, -1, -1, -1, -1, -1, -1, -1 };
  private int profitSlot;
  private Image kyImages[];
  private int techRow = 0;
  private int techCol = 0;
  private int techMode;
  private Image pxImages[];
  private int trainingIndex;
  private Vector textLines;
  private int textScroll = -20;
  private String toastText = "";
  private int toastTicks;
  private int toastWidth;
  private Image tipImages[];
  /**
   * tipX slides between -88 (hidden) and 0 (shown). tipState is the slide phase, tipTarget the
   * tile shown, and tipPending the tile requested next.
   */
  private int tipX = -88;
  private int tipState = 3;
  private int tipTarget = -1;
  private int tipPending = -1;
  private int tipY = 21;
  /**
   * 0 idle, above 0 counting ticks since plan 0 finished, -1 done; saved with the game.
   */
  private int storyTicks;
  private String endingTexts[] = {
      "\u8fd9\u91cc\u662f\u54ea\u91cc\u554a\uff1f\u600e\u4e48\u597d\u9ed1\u597d\u9ed1\u554a\uff01\u4e0d\u77e5\u9053\u4ec0\u4e48\u65f6\u5019\u6211\u624d\u80fd\u5efa\u8bbe\u597d\u81ea\u5df1\u7406\u60f3\u4e2d\u7684\u793e\u533a\u3002\u771f\u5e0c\u671b\u80fd\u5c06\u81ea\u5df1\u7684\u68a6\u60f3\u53d8\u4e3a\u73b0\u5b9e\u3002\u867d\u7136\u8fd9\u4e0d\u662f\u7b80\u5355\u7684\u4e8b\u60c5\uff0c\u4f46\u662f\u4e00\u4e2a\u4e0d\u60f3\u6210\u529f\u7684\u7ecf\u7406\u4eba\u662f\u4e0d\u80fd\u6210\u4e3a\u597d\u7684\u7ecf\u7406\u4eba\u7684\u3002\u6211\u4e00\u5b9a\u80fd\u6210\u529f\u7684\uff01~~\uff1f\uff1f\uff1f\uff1a\u4f60\u5fc3\u4e2d\u7684\u68a6\u60f3\u5f88\u5feb\u5c31\u4f1a\u5b9e\u73b0\u4e86\uff01~\u54e6\uff01\u4f60\u662f\u8c01\uff1f\u597d\u523a\u773c\u554a\uff01",
      "\uff1f\uff1f\uff1f\uff1a\u8bf7\u60a8\u9192\u9192\uff01\u60a8\u7684\u76ee\u7684\u5730\u5df2\u7ecf\u5230\u4e86\uff01~\uff1f\uff1f\uff1f\uff1a\u60a8\u73b0\u5728\u8be5\u8d77\u6765\u4e86\u3002~\u54e6\uff01\u5230\u5e95\u662f\u8c01\u5728\u53eb\u6211\u554a\uff01~\u2026\u2026\u96be\u9053\u521a\u624d\u662f\u5728\u505a\u68a6\u5417\uff1f~\u4e00\u4e2a\u5f88\u4e0d\u9519\u7684\u68a6\u554a\uff01",
      "\u6e38\u620f\u901a\u5173\uff0c\u6211\u4eec\u5df2\u7ecf\u6210\u529f\u4e86\uff0c\u68a6\u5e7b\u793e\u533a\u5df2\u7ecf\u6210\u529f\u8fc7\u6253\u9020\uff0c\u623f\u4ea7\u5f00\u53d1\u534f\u4f1a\u5df2\u7ecf\u5411\u6211\u4eec\u53d1\u51fa\u6b63\u5f0f\u7684\u9080\u8bf7\u51fd\u4e86\uff0c\u6211\u4eec\u6709\u4fe1\u5fc3\u53ef\u4ee5\u5728\u4e16\u754c\u6bcf\u4e2a\u89d2\u843d\u5f18\u626c\u6211\u4eec\u7684\u5efa\u9020\u7406\u5ff5\uff01" };
  private int endingPage;
  /**
   * Top y of the story text; it starts at 270 and returns there after each page.
   */
  private int creditsY = 270;
  private int creditsColors[][];
  private Vector creditsLines;
  private int creditsTick;
  private Sprite effectSprite;
  private int effectType;
  private int effectArg;
  /**
   * Tutorial step: 100 until the first story page ends, then 0 up to winStage.
   */
  private int stage = 100;
  /**
   * The stage at which the tutorial is over. Daily events, the empty-shop flash and the extra soft
   * key depend on reaching it.
   */
  private int winStage = 32;
  private int hintMessage;
  private MessageBox messageBox = new MessageBox();
  private boolean overlayShown;
  private boolean arrowsShown;
  private boolean fadeActive;
  private int fadeLine[];
  private int fadeStep;
  private int fadeDirection;
  private int fadeMode;
  /**
   * ARGB colour of the fade row; only its alpha byte changes.
   */
  private int fadeColor = 0;
  private Image waveImages[];
  /**
   * Per strip: base y (drawn 30 px lower), current offset within ±14, speed per frame, and which
   * of the three images to draw.
   */
  private int waveBaseY[] = { -30, 0, -20, 35, 45 };
  private int waveOffset[] = { 0, 0, 0, 0, 0 };
  private int waveSpeed[] = { -4, 3, -3, 4, -3 };
  private int waveImageIndex[] = { 2, 0, 2, 2, 1 };

}
