/*
 * Links the network tunnel to the game: it supplies the server address, reports connection status,
 * routes each received record to the panel that parses it and builds the body of each outgoing
 * poll. onRecord drops stale records by sequence, then switches on the record's absolute type and
 * hands one shared DataInputStream to the chosen handler. Some records change
 * game.connector.state, and onTask reads that state on later polls to choose the base chunk, then
 * appends extra chunks for the bits set in enabledFeatures. nextTask creates each poll task with
 * this dispatcher as its listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketDispatcher implements TunnelListener {
    /**
     * Static bit mask read by onTask: bit 4 adds a position request, 16 a round packet and 128 an
     * inventory sync chunk; other bits add nothing.
     */
    public static int enabledFeatures = 0;
    private GameMain game;

    public PacketDispatcher(GameMain game) {
        this.game = game;
    }

    /**
     * Integer.getInteger falls back to 882 when the property is missing or is not a valid integer,
     * and getProperty falls back to the built-in host name.
     */
    @Override
    public TunnelUrl getConfig() {
        // The settings unnamed.server.host and unnamed.server.port point the client at another
        // login server, for example one on this machine.
        return new TunnelUrl((byte) 2, System.getProperty("unnamed.server.host", "login.server.example"),
                Integer.getInteger("unnamed.server.port", 882));
    }

    @Override
    public void onStatus(byte status) {
        // Only status codes below 10 are shown, as a shop-panel message whose text is
        // HttpTask.errorMessages[status]; codes of 10 and above are ignored.
        if (status < 10) {
            game.shopPanel.addMessage((byte) 1, 0, 0, 0, HttpTask.errorMessages[status]);
        }
    }

    /**
     * Forwards the status byte and text unchanged to the message panel; unlike onStatus, no range
     * of status is filtered out.
     */
    @Override
    public void onStatusMessage(byte status, String text) {
        game.messagePanel.showMessage(status, text);
    }

    /**
     * Only records with code 0 have their data dispatched; a root record with code 16 or more
     * shows its message as a notice, and every other record is ignored.
     */
    @Override
    public void onRecord(PacketRecord record) throws IOException {
        if (record.code == 0) {
            // Non-root records pass only if their sequence is above the last one seen: error
            // records are checked against TunnelConnector.totalCount and the rest against
            // activeCount. With activeCount at 5, a record with sequence 5 or lower returns
            // unread, while sequence 6 is handled and raises activeCount to 6. Root records skip
            // this check.
            if (!record.isRoot()) {
                if (record.isError()) {
                    if (TunnelConnector.totalCount >= record.sequence) {
                        return;
                    }
                    TunnelConnector.totalCount = record.sequence;
                } else {
                    if (TunnelConnector.activeCount >= record.sequence) {
                        return;
                    }
                    TunnelConnector.activeCount = record.sequence;
                }
            }
            // Dispatch uses the absolute type. The battle-event cases further down still pass the
            // raw record.chunkType to their handler.
            int type = record.absType();
            // One stream serves the whole record, so each handler must read its fields in wire
            // order; a record shorter than its handler expects makes DataInputStream throw
            // EOFException, which leaves onRecord as an IOException, and types with no case leave
            // the stream unread.
            DataInputStream stream = record.openStream();
            switch (type) {
                case 16640:
                    // Forces the loader status non-negative before the sub-type byte is handled.
                    Loader.instance.status = Math.abs(Loader.instance.status);
                    // A sub-type byte comes first: 1 loads game data, 2 reads panel state, and any
                    // other value is consumed and otherwise ignored.
                    switch (stream.readByte()) {
                        case 1:
                            game.battlePanel.loadGameData(record, stream);
                            break;
                        case 2:
                            game.readPanelState(record, stream);
                    }
                    break;
                case 16643:
                    game.worldPanel.handlePetName(record, stream);
                    break;
                case 16644:
                    // From now on onTask builds its base chunk with
                    // Loader.buildDefaultPacket(16896).
                    game.connector.setState(16896);
                    break;
                case 16646:
                    game.guildPanel.exchangeRecordsReceived(record, stream);
                    break;
                case 16647:
                    game.guildPanel.readMapState(stream);
                    break;
                case 16648:
                    game.guildPanel.readBodyState(stream);
                    break;
                case 16649:
                    game.mainPanel.readMapEvent(stream);
                    break;
                case 16651:
                    game.petPanel.readPetList(record, stream);
                    break;
                case 16653:
                    game.petPanel.readPetDetail(record, stream);
                    break;
                case 16654:
                    game.guildPanel.readRewardMessage(stream);
                    break;
                case 16656:
                    game.worldPanel.skipShort(stream);
                    break;
                case 16657:
                    game.worldPanel.skipShortOnly(stream);
                    break;
                case 16658:
                    game.worldPanel.readPieceDetail(record, stream);
                    break;
                case 16659:
                    game.worldPanel.readPieceFlag(record, stream);
                    break;
                // Several types share a handler: 16660, 16662, 16801 and 16833 all read the second
                // bag, 16658 and 16664 both read piece detail, and 16674 and 16684 both read the
                // friend list.
                case 16660:
                    game.worldPanel.readSecondBag(stream);
                    break;
                case 16661:
                    game.friendPanel.readItemUpdate(record, stream);
                    break;
                case 16662:
                    game.worldPanel.readSecondBag(stream);
                    break;
                case 16664:
                    game.worldPanel.readPieceDetail(record, stream);
                    break;
                case 16665:
                    game.worldPanel.readExtraByte(stream);
                    break;
                case 16666:
                case 16667:
                    game.worldPanel.readStatusBlock(stream);
                    break;
                case 16668:
                    game.worldPanel.readBags(record, stream);
                    // The position follows the fields readBags consumes, so these two reads
                    // must come after that call.
                    game.worldPanel.posX = stream.readInt();
                    game.worldPanel.posY = stream.readInt();
                    break;
                case 16669:
                    game.worldPanel.readLevelInfo(record, stream);
                    break;
                case 16670:
                    game.worldPanel.readActionType(record, stream);
                    break;
                case 16672:
                    game.guildPanel.readFriendEntry(record, stream);
                    break;
                case 16673:
                    game.guildPanel.readDeleteEntry(stream);
                    break;
                case 16674:
                    game.guildPanel.readFriendList(record, stream);
                    break;
                case 16677:
                    game.guildPanel.readSkillPage(record, stream);
                    break;
                case 16678:
                    game.worldPanel.readScoresAfterByte(stream);
                    break;
                case 16679:
                    game.worldPanel.readPieceUpdate(record, stream);
                    break;
                case 16681:
                    game.guildPanel.readEquipLayout(record, stream);
                    break;
                case 16683:
                    game.guildPanel.readRemoveEntry(stream);
                    break;
                case 16684:
                    game.guildPanel.readFriendList(record, stream);
                    break;
                case 16685:
                    game.worldPanel.readPieceScores(record, stream);
                    break;
                case 16686:
                    game.worldPanel.readNoticeMsg(record, stream);
                    break;
                case 16687:
                    game.worldPanel.readRewardMsg(record, stream);
                    break;
                case 16691:
                    game.guildPanel.readOrderInfo(record, stream);
                    break;
                case 16692:
                    game.mainPanel.readBattleInfo(record, stream);
                    break;
                case 16693:
                    game.mainPanel.readBattleInfoShort(record, stream);
                    break;
                case 16695:
                    game.guildPanel.dataPickupReceived(record, stream);
                    break;
                case 16696:
                    game.guildPanel.readActivityList(record, stream);
                    break;
                case 16697:
                    game.guildPanel.readEventInfo(record, stream);
                    break;
                case 16698:
                    game.mainPanel.readBattleMap(record, stream);
                    break;
                case 16699:
                    game.mainPanel.readNotices(record, stream);
                    break;
                case 16701:
                    game.mainPanel.readPets(record, stream);
                    break;
                case 16704:
                    game.inventoryPanel.readSeatInit(stream);
                    break;
                case 16705:
                    game.inventoryPanel.readHandUpdate(record, stream);
                    break;
                case 16706:
                    game.inventoryPanel.readSeatUpdate(record, stream);
                    break;
                case 16707:
                    game.inventoryPanel.readSeatDelta(record, stream);
                    break;
                case 16708:
                    game.inventoryPanel.readPlayResult(record, stream);
                    break;
                // No fields are read for 16709; the table is reset from the type alone.
                case 16709:
                    game.inventoryPanel.resetTable();
                    break;
                case 16710:
                    game.inventoryPanel.readMessage(record, stream);
                    break;
                case 16711:
                    game.inventoryPanel.readScores(record, stream);
                    break;
                case 16714:
                    game.inventoryPanel.readRoomInfo(record, stream);
                    break;
                case 16716:
                    game.inventoryPanel.readLevels(record, stream);
                    // Both parts come from the same stream, readLevels first, so swapping these
                    // calls would misread the record.
                    game.inventoryPanel.readRoomInfo(record, stream);
                    break;
                case 16717:
                    game.inventoryPanel.readNames(record, stream);
                    break;
                case 16718:
                    game.inventoryPanel.readSeats(record, stream);
                    break;
                case 16731:
                    game.inventoryPanel.readFullState(record, stream);
                    break;
                case 16732:
                    game.inventoryPanel.readCardData(record, stream);
                    break;
                case 16746:
                    game.mainPanel.readPetEvent(record, stream);
                    break;
                case 16747:
                    game.guildPanel.operationLogReceived(record, stream);
                    break;
                case 16748:
                    game.mainPanel.readGuildWar(record, stream);
                    break;
                case 16749:
                    game.mainPanel.readCommandResult(record, stream);
                    break;
                case 16750:
                    game.mainPanel.readCampWar(record, stream);
                    break;
                case 16751:
                    game.mainPanel.readBoardAgain(record, stream);
                    break;
                case 16752:
                    game.worldPanel.readInventoryReset(stream);
                    break;
                case 16753:
                    game.worldPanel.handleRecordsMsg(record, stream);
                    break;
                case 16758:
                    game.worldPanel.readMemberChange(record, stream);
                    break;
                case 16759:
                    game.worldPanel.resetStatus();
                    break;
                case 16760:
                    game.worldPanel.readStatsUpdate(record, stream);
                    break;
                case 16761:
                    game.worldPanel.readSlotsAndCheck(record, stream);
                    break;
                case 16762:
                    game.guildPanel.readMemberChoice(record, stream);
                    break;
                case 16764:
                    game.worldPanel.readMembers(record, stream);
                    break;
                case 16768:
                    game.worldPanel.handleNameMessage(record, stream);
                    break;
                case 16769:
                    game.worldPanel.handleQuestReply(record);
                    break;
                case 16770:
                    game.worldPanel.handleFriendMsg(record, stream);
                    break;
                case 16771:
                    game.worldPanel.readResultMsg(record, stream);
                    break;
                case 16772:
                    game.guildPanel.readItemMove(stream);
                    break;
                case 16773:
                    game.guildPanel.readMoney(stream);
                    break;
                case 16774:
                    game.guildPanel.handleReply(record, stream);
                    break;
                case 16776:
                    game.guildPanel.readGuildMembers(record, stream);
                    break;
                case 16777:
                    game.guildPanel.loadState(stream);
                    break;
                case 16779:
                    game.worldPanel.readGuildInfo(stream);
                    break;
                case 16780:
                    game.guildPanel.readMessageList(record, stream);
                    break;
                case 16783:
                    game.worldPanel.readState(stream);
                    break;
                case 16784:
                    game.worldPanel.readPieces(record, stream, false);
                    break;
                case 16785:
                    game.worldPanel.readMask(stream);
                    break;
                case 16786:
                    // The side is taken straight from one byte of the stream.
                    game.guildPanel.side = stream.readByte();
                    break;
                case 16787:
                    game.worldPanel.readPieceState(record, stream);
                    break;
                case 16788:
                    game.worldPanel.readTextMsg(record, stream);
                    break;
                case 16789:
                    game.worldPanel.readScores(stream);
                    break;
                case 16794:
                    game.worldPanel.skipBoth(stream);
                    break;
                case 16795:
                    game.worldPanel.readMapInfo(stream);
                    break;
                case 16798:
                    game.worldPanel.readFlagA(stream);
                    break;
                case 16799:
                    game.worldPanel.readModeBag(stream);
                    break;
                case 16800:
                    game.worldPanel.readCurrentPiece(record, stream);
                    break;
                case 16801:
                    game.worldPanel.readSecondBag(stream);
                    break;
                case 16802:
                    game.guildPanel.readSkillData(record, stream);
                    break;
                case 16803:
                    game.worldPanel.readPhaseScores(stream);
                    break;
                case 16804:
                    game.worldPanel.handleHeroUpdate(record, stream);
                    break;
                case 16805:
                    game.worldPanel.readCurrent(stream);
                    break;
                case 16807:
                    game.worldPanel.readToggleMsg(record, stream);
                    break;
                case 16808:
                    game.worldPanel.readRowTable2(record, stream);
                    break;
                case 16809:
                    game.worldPanel.readPair(stream);
                    break;
                case 16810:
                    game.worldPanel.readHeaderAndInfo(record, stream);
                    break;
                case 16811:
                    game.worldPanel.readStates(stream);
                    break;
                case 16813:
                    game.worldPanel.readPages(record, stream);
                    break;
                case 16818:
                    game.worldPanel.readScoreB(stream);
                    break;
                case 16819:
                    // Type 16819 reads two ints into posX and posY, whereas 16858 reads two shorts
                    // into posX and posZ.
                    game.worldPanel.posX = stream.readInt();
                    game.worldPanel.posY = stream.readInt();
                    break;
                case 16820:
                    game.worldPanel.readChoice(stream);
                    break;
                case 16825:
                    game.worldPanel.readSettings(stream);
                    break;
                case 16826:
                    game.guildPanel.readItemBlock(record, stream);
                    break;
                case 16827:
                    game.worldPanel.readTaskSlots(record, stream);
                    break;
                case 16828:
                    game.worldPanel.readBagScores(stream);
                    break;
                case 16832:
                    game.shopPanel.readPacket(record, stream);
                    break;
                case 16833:
                    game.worldPanel.readSecondBag(stream);
                    break;
                case 16834:
                    game.worldPanel.readSceneMessage(record, stream);
                    break;
                case 16837:
                    // The text comes from record.readString(), not from the stream.
                    game.messagePanel.showText(record.readString());
                    break;
                case 16838:
                    game.worldPanel.readRatios(stream);
                    break;
                case 16842:
                    // The OR keeps any bits already pending and adds bit 2, then message 481 is
                    // shown.
                    game.worldPanel.pendingMask |= 2;
                    game.messagePanel.show(481, null, 1, 0);
                    break;
                case 16843:
                    game.guildPanel.readRequests(record, stream);
                    break;
                case 16844:
                    game.guildPanel.readPageData(record, stream);
                    break;
                case 16845:
                    game.guildPanel.readBagState(stream);
                    break;
                case 16847:
                    game.guildPanel.readRequests(record, stream);
                    break;
                case 16848:
                    game.mainPanel.readPlayerAndPets(record, stream);
                    break;
                case 16849:
                    // startRoute receives only the record; the stream is not passed.
                    game.mainPanel.startRoute(record);
                    break;
                case 16850:
                    game.readPackets(record, stream);
                    break;
                case 16852:
                    game.mainPanel.readPosition(stream);
                    break;
                case 16853:
                    game.mainPanel.readEnterMap(record, stream);
                    break;
                case 16854:
                    game.mainPanel.readMapData(record, stream);
                    break;
                case 16855:
                    // loadTimeout is 1000 while the TileSet is parsed and 10000 afterwards; if the
                    // constructor throws, the IOException leaves onRecord with loadTimeout still
                    // at 1000.
                    game.mainPanel.loadTimeout = 1000;
                    game.mainPanel.tileMap.tileSet = new TileSet(stream, record);
                    game.mainPanel.loadTimeout = 10000;
                    break;
                case 16856:
                    game.mainPanel.readStatusUpdate(stream);
                    break;
                case 16857:
                    game.mainPanel.readBoardUpdate(record, stream);
                    break;
                case 16858:
                    game.worldPanel.posX = stream.readShort();
                    game.worldPanel.posZ = stream.readShort();
                    break;
                case 16859:
                    game.mainPanel.readBoard(record, stream);
                    break;
                case 16860:
                    game.worldPanel.readSetting(stream);
                    break;
                case 16862:
                    game.worldPanel.readAppearance(stream);
                    break;
                case 16863:
                    game.guildPanel.topRankReceived(record, stream);
                    break;
                case 16864:
                    game.mainPanel.script.readQuestStates(stream);
                    break;
                case 16865:
                    game.mainPanel.script.readQuestDone(record, stream);
                    break;
                case 16866:
                case 16870:
                    game.mainPanel.script.readActiveQuests(record, stream);
                    break;
                case 16867:
                    game.mainPanel.script.readCharStates(record, stream);
                    break;
                case 16868:
                    game.mainPanel.readBoardRow(record, stream);
                    break;
                case 16869:
                    game.mainPanel.readPickResult(stream);
                    break;
                case 16877:
                    game.mainPanel.readSpawnToggles(stream);
                    break;
                case 16878:
                    game.mainPanel.readMineToggle(stream);
                    break;
                case 16879:
                    game.mainPanel.script.readQuestStatusBlock(stream);
                    break;
                case 16882:
                    game.chatPanel.readBattleStart(stream);
                    break;
                case 16883:
                    game.chatPanel.readAutoFlag(record, stream);
                    break;
                case 16884:
                    game.chatPanel.readBattleResult(record, stream);
                    break;
                case 16886:
                    game.chatPanel.readPositionUpdate(stream);
                    break;
                case 16887:
                    game.chatPanel.readBattleInit(record, stream);
                    break;
                case 16892:
                    // While FightScene.busy is set, the removal is skipped and its payload is
                    // never read.
                    if (!FightScene.busy) {
                        game.mainPanel.readSpawnRemoval(stream);
                    }
                    break;
                case 16893:
                    game.mainPanel.readBoardResult(record, stream);
                    break;
                case 16895:
                    game.mainPanel.readDigItems(stream);
                    break;
                case 16898:
                case 16899:
                case 16900:
                    // These three types share one handler, which tells them apart by the raw
                    // record.chunkType.
                    game.battlePanel.handleLoginResponse(record, stream, record.chunkType);
                    break;
                case 16901:
                    Loader.instance.handleRecord(record);
                    // The new password is saved only after handleRecord has read it.
                    GameView.writeString(Loader.instance.password, 321, 0, 20);
                    break;
                case 16904:
                    Loader.instance.readRecordData(record, stream);
                    // The new entries are in the save store; the game tables are read again.
                    game.loadGameData();
                    break;
                case 16906:
                    Loader.loadConfig(stream);
                    break;
                case 16976:
                    // readFlags yields flags that are checked for the first Loader.count entries.
                    // Flag 5 deletes save keys 24576 to 24831 and flag 7 deletes 20480 to 20735;
                    // other flags do nothing, and a repeated flag repeats the deletion.
                    byte[] flags = Loader.readFlags(stream);
                    for (int i = 0; i < Loader.count; i++) {
                        switch (flags[i]) {
                            case 5:
                                GameMain.saveStore.deleteRange(24576, 24831);
                                break;
                            case 7:
                                GameMain.saveStore.deleteRange(20480, 20735);
                        }
                    }
                    break;
                case 16989:
                    Loader.readItems(record, stream);
                    break;
                case 17056:
                    // The pending string must be read before switching mode. From then on onTask
                    // builds its chunk through Loader.instance.buildPacket.
                    Loader.instance.pending = record.readString();
                    game.connector.setState(16640);
                    break;
                case 17057:
                    game.battlePanel.readCharacterList(record, stream);
                    // Arguments are evaluated left to right: two strings from the record, then a
                    // short from the stream. The redirect must be set before applyRedirect() switches
                    // to it.
                    PollTask.setRedirect(record.readString(), record.readString(), stream.readShort());
                    PollTask.applyRedirect();
                    break;
                // Combines 17056 and 17057 without the character list: the pending string first,
                // then the redirect fields in the same left-to-right order, and the switch to
                // state 16640 last.
                case 17058:
                    Loader.instance.pending = record.readString();
                    PollTask.setRedirect(record.readString(), record.readString(), stream.readShort());
                    PollTask.applyRedirect();
                    game.connector.setState(16640);
                    break;
                case 17061:
                    // Same as 17056: only the pending string and the state change.
                    Loader.instance.pending = record.readString();
                    game.connector.setState(16640);
                    break;
                case 17067:
                    // Same handler as sub-type 2 of 16640, but here no sub-type byte comes before
                    // its fields.
                    game.readPanelState(record, stream);
            }
        } else if (record.code >= 16 && record.isRoot()) {
            // The message gets three trailing bars and every underscore becomes a bar, so "a_b" is
            // shown as "a|b|||".
            game.messagePanel.showNotice((record.message + "|||").replace('_', '|'));
        }
    }

    /**
     * The base chunk depends on the connector state: state 16640 uses Loader.instance.buildPacket,
     * 16896 uses Loader.buildDefaultPacket, and any other state sends an empty PacketBuffer.
     * Records 17056, 17058 and 17061 set 16640, and 16644 sets 16896.
     */
    @Override
    public void onTask(PollTask task) {
        PacketBuffer buffer;
        switch (game.connector.state) {
            case 16640:
                buffer = Loader.instance.buildPacket(16640);
                break;
            case 16896:
                buffer = Loader.buildDefaultPacket(16896);
                break;
            default:
                buffer = PacketBuffer.create();
        }
        // The base chunk goes in first; any feature chunks are appended after it.
        task.addChunk(buffer);
        int features = enabledFeatures;
        // Walks the powers of two up to the mask, so chunks are appended in ascending bit order.
        // With enabledFeatures 20, the loop tests 1, 2, 4, 8 and 16 and appends a position request
        // and then a round packet; with 0 or a negative mask it appends nothing.
        for (int bit = 1; features >= bit; bit <<= 1) {
            if ((bit & features) > 0) {
                switch (bit) {
                    case 4:
                        task.appendChunk(game.mainPanel.positionRequest(), false);
                        break;
                    case 16:
                        task.appendChunk(game.chatPanel.buildRoundPacket(), false);
                        break;
                    case 128:
                        task.appendChunk(game.inventoryPanel.makeSyncPacket(), false);
                }
            }
        }
    }

    @Override
    public HttpTask nextTask() {
        // A fresh task is made on each call, aimed at whatever PollTask.currentUrl holds at that
        // moment, reporting to this dispatcher and given a timeout of 30000.
        PollTask task = new PollTask(game.connector, PollTask.currentUrl);
        task.listener = this;
        task.timeout = 30000;
        return task;
    }
}
