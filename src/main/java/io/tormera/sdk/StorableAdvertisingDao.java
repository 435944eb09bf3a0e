/*
 * Stores StorableAdvertising records in one StorableAdvertising table of forty-four columns and
 * reads them back, flattening each nested object (sources, trackers, config with its skip and
 * prompt parts, auction bid, target app, in-app purchase, asset) into prefixed columns. Writes go
 * through an insertion adapter whose bind method fills positions 1 to 44 in the same order as its
 * INSERT OR REPLACE column list, while getAll finds the same columns by name and rebuilds the
 * nested objects. Every public operation hands a Callable and the caller's Continuation to
 * CoroutinesRoom.execute: the write paths pass true and the read passes false with a cancellation
 * signal. One shared converter turns tracker string arrays into single column values and back, and
 * the two enum fields are stored as their names.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method takes a Continuation and returns whatever CoroutinesRoom.execute returns, which is
 * the Java shape of a Kotlin suspend function.
 */
public final class StorableAdvertisingDao extends StorableAdvertisingBase {
    /**
     * Every statement, query and transaction in this class runs against this database; it is
     * handed to both statement helpers in the constructor and to each CoroutinesRoom.execute call.
     */
    public final RoomDatabase database;
    /**
     * One converter serves all ten tracker columns, both when bind writes them with
     * fromStringArray and when getAll reads them with toStringArray, so the two directions must
     * agree on the stored format.
     */
    public final StringArrayConverter converter = new StringArrayConverter();
    /**
     * Holds the INSERT OR REPLACE statement and its bind logic; Room's EntityInsertionAdapter
     * reuses the compiled statement and calls bind once for each entity it writes.
     */
    public final EntityInsertionAdapter<StorableAdvertising> insertionAdapter;
    /**
     * Reusable statement that empties the table; deleteAll acquires and releases it, so it is
     * compiled once rather than on each call.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    public StorableAdvertisingDao(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // Bind positions are one-based and must line up exactly with the column list in
        // createQuery below; adding, removing or reordering a column means changing bind,
        // createQuery and the column names looked up in getAll together.
        this.insertionAdapter = new EntityInsertionAdapter<StorableAdvertising>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public final void bind(SupportSQLiteStatement supportSQLiteStatement, StorableAdvertising advertising) {
                // A null string has to go through bindNull, because bindString does not accept
                // null; every nullable column below follows this same two-way pattern.
                if (advertising.id == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, advertising.id);
                }
                if (advertising.type == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, advertising.type);
                }
                if (advertising.contentType == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, advertising.contentType);
                }
                // Duration is a primitive int, so it is always bound as a long and this path never
                // writes null to that column.
                supportSQLiteStatement.bindLong(4, advertising.duration);
                if (advertising.campaignId == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, advertising.campaignId);
                }
                // Booleans are stored as 1 or 0; getAll turns any non-zero stored value back into
                // true.
                supportSQLiteStatement.bindLong(6, advertising.isOutdated ? 1L : 0L);
                // When the whole source object is null, its three columns are bound null in the
                // else branch, and getAll reads three nulls back as a null source. A source whose
                // three fields are all null writes the same three nulls, so it also reads back as
                // null rather than as an empty object.
                AdvertisingSources advertisingSources = advertising.source;
                if (advertisingSources != null) {
                    if (advertisingSources.high == null) {
                        supportSQLiteStatement.bindNull(7);
                    } else {
                        supportSQLiteStatement.bindString(7, advertisingSources.high);
                    }
                    if (advertisingSources.mid == null) {
                        supportSQLiteStatement.bindNull(8);
                    } else {
                        supportSQLiteStatement.bindString(8, advertisingSources.mid);
                    }
                    if (advertisingSources.low == null) {
                        supportSQLiteStatement.bindNull(9);
                    } else {
                        supportSQLiteStatement.bindString(9, advertisingSources.low);
                    }
                } else {
                    supportSQLiteStatement.bindNull(7);
                    supportSQLiteStatement.bindNull(8);
                    supportSQLiteStatement.bindNull(9);
                }
                AdvertisingTrackers advertisingTrackers = advertising.tracker;
                if (advertisingTrackers != null) {
                    // Each tracker array becomes one string through the shared converter, and a
                    // null result is bound as NULL. When reading back, getAll throws
                    // IllegalStateException if the converter gives null for any tracker column
                    // while another tracker column in the row is non-null.
                    String impression = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.impression);
                    if (impression == null) {
                        supportSQLiteStatement.bindNull(10);
                    } else {
                        supportSQLiteStatement.bindString(10, impression);
                    }
                    String rewardClick = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.rewardClick);
                    if (rewardClick == null) {
                        supportSQLiteStatement.bindNull(11);
                    } else {
                        supportSQLiteStatement.bindString(11, rewardClick);
                    }
                    String rewardImpression = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.rewardImpression);
                    if (rewardImpression == null) {
                        supportSQLiteStatement.bindNull(12);
                    } else {
                        supportSQLiteStatement.bindString(12, rewardImpression);
                    }
                    String skip = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.skip);
                    if (skip == null) {
                        supportSQLiteStatement.bindNull(13);
                    } else {
                        supportSQLiteStatement.bindString(13, skip);
                    }
                    String adReward = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.adReward);
                    if (adReward == null) {
                        supportSQLiteStatement.bindNull(14);
                    } else {
                        supportSQLiteStatement.bindString(14, adReward);
                    }
                    String videoStart = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.videoStart);
                    if (videoStart == null) {
                        supportSQLiteStatement.bindNull(15);
                    } else {
                        supportSQLiteStatement.bindString(15, videoStart);
                    }
                    String video1stQuartile = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.video1stQuartile);
                    if (video1stQuartile == null) {
                        supportSQLiteStatement.bindNull(16);
                    } else {
                        supportSQLiteStatement.bindString(16, video1stQuartile);
                    }
                    String videoMidpoint = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.videoMidpoint);
                    if (videoMidpoint == null) {
                        supportSQLiteStatement.bindNull(17);
                    } else {
                        supportSQLiteStatement.bindString(17, videoMidpoint);
                    }
                    String video3rdQuartile = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.video3rdQuartile);
                    if (video3rdQuartile == null) {
                        supportSQLiteStatement.bindNull(18);
                    } else {
                        supportSQLiteStatement.bindString(18, video3rdQuartile);
                    }
                    String videoEnd = StorableAdvertisingDao.this.converter.fromStringArray(advertisingTrackers.videoEnd);
                    if (videoEnd == null) {
                        supportSQLiteStatement.bindNull(19);
                    } else {
                        supportSQLiteStatement.bindString(19, videoEnd);
                    }
                } else {
                    // Positions 10 through 19 are all nulled when the trackers object is absent,
                    // so every tracker position gets a value on this path too.
                    supportSQLiteStatement.bindNull(10);
                    supportSQLiteStatement.bindNull(11);
                    supportSQLiteStatement.bindNull(12);
                    supportSQLiteStatement.bindNull(13);
                    supportSQLiteStatement.bindNull(14);
                    supportSQLiteStatement.bindNull(15);
                    supportSQLiteStatement.bindNull(16);
                    supportSQLiteStatement.bindNull(17);
                    supportSQLiteStatement.bindNull(18);
                    supportSQLiteStatement.bindNull(19);
                }
                StorableAdConfig storableAdConfig = advertising.config;
                if (storableAdConfig != null) {
                    // cpi and audioMuted are primitives, so a present config always writes
                    // non-null values to positions 20 and 21; a config whose skip and prompt are
                    // both null still reads back as a non-null config.
                    supportSQLiteStatement.bindDouble(20, storableAdConfig.cpi);
                    supportSQLiteStatement.bindLong(21, storableAdConfig.audioMuted ? 1L : 0L);
                    // Skip settings are nested one level further, which gives their columns the
                    // configskip prefix; a null skip nulls only positions 22 and 23 and leaves the
                    // rest of the config in place.
                    SkipConfig skipConfig = storableAdConfig.skip;
                    if (skipConfig != null) {
                        supportSQLiteStatement.bindLong(22, skipConfig.countdown);
                        supportSQLiteStatement.bindLong(23, skipConfig.delay);
                    } else {
                        supportSQLiteStatement.bindNull(22);
                        supportSQLiteStatement.bindNull(23);
                    }
                    // The prompt settings follow the same pattern at positions 24 and 25, with its
                    // two booleans stored as 1 or 0.
                    PromptConfig promptConfig = storableAdConfig.prompt;
                    if (promptConfig != null) {
                        supportSQLiteStatement.bindLong(24, promptConfig.playback ? 1L : 0L);
                        supportSQLiteStatement.bindLong(25, promptConfig.dismiss ? 1L : 0L);
                    } else {
                        supportSQLiteStatement.bindNull(24);
                        supportSQLiteStatement.bindNull(25);
                    }
                } else {
                    supportSQLiteStatement.bindNull(20);
                    supportSQLiteStatement.bindNull(21);
                    supportSQLiteStatement.bindNull(22);
                    supportSQLiteStatement.bindNull(23);
                    supportSQLiteStatement.bindNull(24);
                    supportSQLiteStatement.bindNull(25);
                }
                AuctionBid auctionBid = advertising.auction;
                if (auctionBid != null) {
                    // bidCpi and bidCpm are primitives bound as double and long; within a present
                    // bid only the platform string can be null.
                    supportSQLiteStatement.bindDouble(26, auctionBid.bidCpi);
                    supportSQLiteStatement.bindLong(27, auctionBid.bidCpm);
                    if (auctionBid.platform == null) {
                        supportSQLiteStatement.bindNull(28);
                    } else {
                        supportSQLiteStatement.bindString(28, auctionBid.platform);
                    }
                } else {
                    supportSQLiteStatement.bindNull(26);
                    supportSQLiteStatement.bindNull(27);
                    supportSQLiteStatement.bindNull(28);
                }
                TargetAppStore targetAppStore = advertising.targetApp;
                // Each target-app string is nullable on its own; a target app whose three fields
                // are all null writes three nulls and reads back as a null targetApp.
                if (targetAppStore != null) {
                    if (targetAppStore.storeId == null) {
                        supportSQLiteStatement.bindNull(29);
                    } else {
                        supportSQLiteStatement.bindString(29, targetAppStore.storeId);
                    }
                    if (targetAppStore.iconUrl == null) {
                        supportSQLiteStatement.bindNull(30);
                    } else {
                        supportSQLiteStatement.bindString(30, targetAppStore.iconUrl);
                    }
                    if (targetAppStore.storeName == null) {
                        supportSQLiteStatement.bindNull(31);
                    } else {
                        supportSQLiteStatement.bindString(31, targetAppStore.storeName);
                    }
                } else {
                    supportSQLiteStatement.bindNull(29);
                    supportSQLiteStatement.bindNull(30);
                    supportSQLiteStatement.bindNull(31);
                }
                InAppPurchase inAppPurchase = advertising.inAppPurchase;
                if (inAppPurchase != null) {
                    if (inAppPurchase.productId == null) {
                        supportSQLiteStatement.bindNull(32);
                    } else {
                        supportSQLiteStatement.bindString(32, inAppPurchase.productId);
                    }
                    // The purchase type is stored by name, chosen from its ordinal: ordinal 0 is
                    // written as CONSUMABLE and ordinal 1 as AUTO_RENEWABLE, and any other ordinal
                    // throws IllegalArgumentException and aborts the insert. parseAdvertisingType
                    // maps those names back, so values round-trip only while CONSUMABLE is the
                    // first constant of the enum and AUTO_RENEWABLE the second.
                    AdvertisingType advertisingType = inAppPurchase.type;
                    if (advertisingType == null) {
                        supportSQLiteStatement.bindNull(33);
                    } else {
                        String typeName;
                        int ordinal = advertisingType.ordinal();
                        if (ordinal == 0) {
                            typeName = "CONSUMABLE";
                        } else if (ordinal != 1) {
                            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + advertisingType);
                        } else {
                            typeName = "AUTO_RENEWABLE";
                        }
                        supportSQLiteStatement.bindString(33, typeName);
                    }
                    if (inAppPurchase.iconUrl == null) {
                        supportSQLiteStatement.bindNull(34);
                    } else {
                        supportSQLiteStatement.bindString(34, inAppPurchase.iconUrl);
                    }
                    // The purchase state is stored by name in the same way: ordinals 0, 1 and 2
                    // become LOADED, NOT_LOADED and INVALID, and any further constant throws.
                    // getAll compares against these exact strings when reading, so the written
                    // names and the read names have to change together.
                    PurchaseState purchaseState = inAppPurchase.state;
                    if (purchaseState == null) {
                        supportSQLiteStatement.bindNull(35);
                    } else {
                        String stateName;
                        int stateOrdinal = purchaseState.ordinal();
                        if (stateOrdinal == 0) {
                            stateName = "LOADED";
                        } else if (stateOrdinal == 1) {
                            stateName = "NOT_LOADED";
                        } else if (stateOrdinal == 2) {
                            stateName = "INVALID";
                        } else {
                            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + purchaseState);
                        }
                        supportSQLiteStatement.bindString(35, stateName);
                    }
                    if (inAppPurchase.name == null) {
                        supportSQLiteStatement.bindNull(36);
                    } else {
                        supportSQLiteStatement.bindString(36, inAppPurchase.name);
                    }
                    if (inAppPurchase.price == null) {
                        supportSQLiteStatement.bindNull(37);
                    } else {
                        supportSQLiteStatement.bindString(37, inAppPurchase.price);
                    }
                    if (inAppPurchase.description == null) {
                        supportSQLiteStatement.bindNull(38);
                    } else {
                        supportSQLiteStatement.bindString(38, inAppPurchase.description);
                    }
                    // priceMicros is a boxed Long, so unlike the primitive columns it can be bound
                    // as NULL; the non-null case unboxes it to a long.
                    if (inAppPurchase.priceMicros == null) {
                        supportSQLiteStatement.bindNull(39);
                    } else {
                        supportSQLiteStatement.bindLong(39, inAppPurchase.priceMicros.longValue());
                    }
                    if (inAppPurchase.currencyCode == null) {
                        supportSQLiteStatement.bindNull(40);
                    } else {
                        supportSQLiteStatement.bindString(40, inAppPurchase.currencyCode);
                    }
                    if (inAppPurchase.offerToken == null) {
                        supportSQLiteStatement.bindNull(41);
                    } else {
                        supportSQLiteStatement.bindString(41, inAppPurchase.offerToken);
                    }
                } else {
                    supportSQLiteStatement.bindNull(32);
                    supportSQLiteStatement.bindNull(33);
                    supportSQLiteStatement.bindNull(34);
                    supportSQLiteStatement.bindNull(35);
                    supportSQLiteStatement.bindNull(36);
                    supportSQLiteStatement.bindNull(37);
                    supportSQLiteStatement.bindNull(38);
                    supportSQLiteStatement.bindNull(39);
                    supportSQLiteStatement.bindNull(40);
                    supportSQLiteStatement.bindNull(41);
                }
                AdvertisingAsset advertisingAsset = advertising.asset;
                if (advertisingAsset != null) {
                    // isMissing is a primitive, so a present asset always writes 1 or 0 to
                    // position 42, and for that reason it never reads back as a null asset.
                    supportSQLiteStatement.bindLong(42, advertisingAsset.isMissing ? 1L : 0L);
                    if (advertisingAsset.contentPath == null) {
                        supportSQLiteStatement.bindNull(43);
                    } else {
                        supportSQLiteStatement.bindString(43, advertisingAsset.contentPath);
                    }
                    if (advertisingAsset.assetPath == null) {
                        supportSQLiteStatement.bindNull(44);
                        // Both returns skip the three null bindings after this block, which are
                        // meant only for a null asset; without them positions 42 to 44 would be
                        // overwritten with NULL for every asset that is present.
                        return;
                    } else {
                        supportSQLiteStatement.bindString(44, advertisingAsset.assetPath);
                        return;
                    }
                }
                // Reached only when the asset is null, because both branches for a present asset
                // return before this point.
                supportSQLiteStatement.bindNull(42);
                supportSQLiteStatement.bindNull(43);
                supportSQLiteStatement.bindNull(44);
            }

            @Override // androidx.room.SharedSQLiteStatement
            public final String createQuery() {
                // INSERT OR REPLACE makes an insert that conflicts with an existing row's
                // uniqueness constraint delete that row and write the new one, so inserting a
                // record whose key is already stored leaves a single row. Column names are the
                // embedded prefix joined directly to the field name, for example sourcehigh from
                // source and high, or configskipcountdown from config, skip and countdown. The
                // forty-four placeholders match the forty-four bind positions above.
                return "INSERT OR REPLACE INTO `StorableAdvertising` (`id`,`type`,`contentType`,`duration`,`campaignId`,`isOutdated`,`sourcehigh`,`sourcemid`,`sourcelow`,`trackerimpression`,`trackerrewardClick`,`trackerrewardImpression`,`trackerskip`,`trackeradReward`,`trackervideoStart`,`trackervideo1stQuartile`,`trackervideoMidpoint`,`trackervideo3rdQuartile`,`trackervideoEnd`,`configcpi`,`configaudioMuted`,`configskipcountdown`,`configskipdelay`,`configpromptplayback`,`configpromptdismiss`,`auctionbidCpi`,`auctionbidCpm`,`auctionplatform`,`targetAppstoreId`,`targetAppiconUrl`,`targetAppstoreName`,`inAppPurchaseproductId`,`inAppPurchasetype`,`inAppPurchaseiconUrl`,`inAppPurchasestate`,`inAppPurchasename`,`inAppPurchaseprice`,`inAppPurchasedescription`,`inAppPurchasepriceMicros`,`inAppPurchasecurrencyCode`,`inAppPurchaseofferToken`,`assetisMissing`,`assetcontentPath`,`assetassetPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public final String createQuery() {
                // There is no WHERE clause, so this removes every row; deleteAll runs it inside an
                // explicit transaction.
                return "DELETE FROM StorableAdvertising";
            }
        };
    }

    /**
     * Reverses the name mapping that bind uses for the in-app purchase type. A null string gives
     * null, AUTO_RENEWABLE and CONSUMABLE give their constants, and any other string, including a
     * differently cased one such as consumable, throws IllegalArgumentException. It is static
     * because it needs no DAO state; getAll calls it for each row whose in-app purchase columns
     * are not all null.
     */
    public static AdvertisingType parseAdvertisingType(String value) {
        AdvertisingType advertisingType;
        if (value == null) {
            advertisingType = null;
        } else if (!value.equals("AUTO_RENEWABLE")) {
            if (!value.equals("CONSUMABLE")) {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
            }
            advertisingType = AdvertisingType.CONSUMABLE;
        } else {
            advertisingType = AdvertisingType.AUTO_RENEWABLE;
        }
        return advertisingType;
    }

    /**
     * Removes all rows. Passing true asks CoroutinesRoom to run the callable as a write inside
     * Room's transaction context, and the begin, mark-successful and end calls inside it make the
     * delete commit only if executeUpdateDelete returns normally.
     */
    @Override
    public Object deleteAll(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public final Unit call() throws Exception {
                // The shared statement is acquired before the transaction begins and released in
                // finally, after endTransaction, so it goes back for reuse even when the delete
                // throws.
                SupportSQLiteStatement statement = StorableAdvertisingDao.this.deleteAllStatement.acquire();
                StorableAdvertisingDao.this.database.beginTransaction();
                try {
                    // The number of deleted rows that this returns is not used; the callable
                    // always reports Unit.
                    statement.executeUpdateDelete();
                    // Without this call, endTransaction in the finally block would roll the delete
                    // back.
                    StorableAdvertisingDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    StorableAdvertisingDao.this.database.endTransaction();
                    StorableAdvertisingDao.this.deleteAllStatement.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Reads every row and rebuilds each StorableAdvertising with its nested objects. Passing false
     * marks the work as a read that needs no transaction, and the cancellation signal is handed to
     * CoroutinesRoom with the callable. An empty table gives an empty list, not null.
     */
    @Override
    public Object getAll(Continuation<? super List<StorableAdvertising>> continuation) {
        // The query takes no arguments, so it has zero bind slots; the pooled RoomSQLiteQuery is
        // handed back with release in the finally block below.
        final RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * FROM StorableAdvertising", 0);
        CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<StorableAdvertising>>() {
            @Override // java.util.concurrent.Callable
            public final List<StorableAdvertising> call() throws Exception {
                // The cursor is closed in finally whatever happens in the loop, including the
                // exceptions thrown for unknown enum names or null tracker arrays.
                Cursor cursor = DBUtil.query(StorableAdvertisingDao.this.database, roomQuery, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop, rather than for
                    // each row. getColumnIndexOrThrow throws if the result lacks any of these
                    // names, so a column renamed in createQuery must be renamed here too.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                    int contentTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "contentType");
                    int durationColumn = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                    int campaignIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "campaignId");
                    int isOutdatedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isOutdated");
                    int sourceHighColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sourcehigh");
                    int sourceMidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sourcemid");
                    int sourceLowColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sourcelow");
                    int trackerImpressionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackerimpression");
                    int trackerRewardClickColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackerrewardClick");
                    int trackerRewardImpressionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackerrewardImpression");
                    int trackerSkipColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackerskip");
                    int trackerAdRewardColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackeradReward");
                    int trackerVideoStartColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackervideoStart");
                    int trackerVideo1stQuartileColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackervideo1stQuartile");
                    int trackerVideoMidpointColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackervideoMidpoint");
                    int trackerVideo3rdQuartileColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackervideo3rdQuartile");
                    int trackerVideoEndColumn = CursorUtil.getColumnIndexOrThrow(cursor, "trackervideoEnd");
                    int configCpiColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configcpi");
                    int configAudioMutedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configaudioMuted");
                    int configSkipCountdownColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configskipcountdown");
                    int configSkipDelayColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configskipdelay");
                    int configPromptPlaybackColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configpromptplayback");
                    int configPromptDismissColumn = CursorUtil.getColumnIndexOrThrow(cursor, "configpromptdismiss");
                    int auctionBidCpiColumn = CursorUtil.getColumnIndexOrThrow(cursor, "auctionbidCpi");
                    int auctionBidCpmColumn = CursorUtil.getColumnIndexOrThrow(cursor, "auctionbidCpm");
                    int auctionPlatformColumn = CursorUtil.getColumnIndexOrThrow(cursor, "auctionplatform");
                    int targetAppStoreIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "targetAppstoreId");
                    int targetAppIconUrlColumn = CursorUtil.getColumnIndexOrThrow(cursor, "targetAppiconUrl");
                    int targetAppStoreNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "targetAppstoreName");
                    int purchaseProductIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchaseproductId");
                    int purchaseTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasetype");
                    int purchaseIconUrlColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchaseiconUrl");
                    int purchaseStateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasestate");
                    int purchaseNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasename");
                    int purchasePriceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchaseprice");
                    int purchaseDescriptionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasedescription");
                    int purchasePriceMicrosColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasepriceMicros");
                    int purchaseCurrencyCodeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchasecurrencyCode");
                    int purchaseOfferTokenColumn = CursorUtil.getColumnIndexOrThrow(cursor, "inAppPurchaseofferToken");
                    int assetIsMissingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "assetisMissing");
                    int assetContentPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "assetcontentPath");
                    int assetAssetPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "assetassetPath");
                    // Sized to the row count so the list does not have to grow while it is filled.
                    ArrayList<StorableAdvertising> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.isNull(idColumn) ? null : cursor.getString(idColumn);
                        String type = cursor.isNull(typeColumn) ? null : cursor.getString(typeColumn);
                        String contentType = cursor.isNull(contentTypeColumn) ? null : cursor.getString(contentTypeColumn);
                        // Primitive columns such as duration and isOutdated are read directly,
                        // with no null check.
                        int duration = cursor.getInt(durationColumn);
                        String campaignId = cursor.isNull(campaignIdColumn) ? null : cursor.getString(campaignIdColumn);
                        boolean isOutdated = cursor.getInt(isOutdatedColumn) != 0;

                        // An embedded object is read as null only when all of its columns are null.
                        AdvertisingSources advertisingSources;
                        // For example, a row with sourcehigh null, sourcemid set and sourcelow
                        // null still builds an AdvertisingSources, whose high and low fields are
                        // null.
                        if (cursor.isNull(sourceHighColumn) && cursor.isNull(sourceMidColumn) && cursor.isNull(sourceLowColumn)) {
                            advertisingSources = null;
                        } else {
                            advertisingSources = new AdvertisingSources(
                                    cursor.isNull(sourceHighColumn) ? null : cursor.getString(sourceHighColumn),
                                    cursor.isNull(sourceMidColumn) ? null : cursor.getString(sourceMidColumn),
                                    cursor.isNull(sourceLowColumn) ? null : cursor.getString(sourceLowColumn));
                        }

                        AdvertisingTrackers advertisingTrackers;
                        if (cursor.isNull(trackerImpressionColumn) && cursor.isNull(trackerRewardClickColumn)
                                && cursor.isNull(trackerRewardImpressionColumn) && cursor.isNull(trackerSkipColumn)
                                && cursor.isNull(trackerAdRewardColumn) && cursor.isNull(trackerVideoStartColumn)
                                && cursor.isNull(trackerVideo1stQuartileColumn) && cursor.isNull(trackerVideoMidpointColumn)
                                && cursor.isNull(trackerVideo3rdQuartileColumn) && cursor.isNull(trackerVideoEndColumn)) {
                            advertisingTrackers = null;
                        } else {
                            // Once any tracker column is non-null, all ten arrays must convert to
                            // non-null values. A row where only trackerimpression is set therefore
                            // throws IllegalStateException unless the converter maps a null column
                            // to a non-null array, and the exception ends the whole getAll call.
                            StringArrayConverter stringArrayConverter = StorableAdvertisingDao.this.converter;
                            String[] impression = stringArrayConverter.toStringArray(cursor.isNull(trackerImpressionColumn) ? null : cursor.getString(trackerImpressionColumn));
                            if (impression == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] rewardClick = stringArrayConverter.toStringArray(cursor.isNull(trackerRewardClickColumn) ? null : cursor.getString(trackerRewardClickColumn));
                            if (rewardClick == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] rewardImpression = stringArrayConverter.toStringArray(cursor.isNull(trackerRewardImpressionColumn) ? null : cursor.getString(trackerRewardImpressionColumn));
                            if (rewardImpression == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] skip = stringArrayConverter.toStringArray(cursor.isNull(trackerSkipColumn) ? null : cursor.getString(trackerSkipColumn));
                            if (skip == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] adReward = stringArrayConverter.toStringArray(cursor.isNull(trackerAdRewardColumn) ? null : cursor.getString(trackerAdRewardColumn));
                            if (adReward == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] videoStart = stringArrayConverter.toStringArray(cursor.isNull(trackerVideoStartColumn) ? null : cursor.getString(trackerVideoStartColumn));
                            if (videoStart == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] video1stQuartile = stringArrayConverter.toStringArray(cursor.isNull(trackerVideo1stQuartileColumn) ? null : cursor.getString(trackerVideo1stQuartileColumn));
                            if (video1stQuartile == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] videoMidpoint = stringArrayConverter.toStringArray(cursor.isNull(trackerVideoMidpointColumn) ? null : cursor.getString(trackerVideoMidpointColumn));
                            if (videoMidpoint == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] video3rdQuartile = stringArrayConverter.toStringArray(cursor.isNull(trackerVideo3rdQuartileColumn) ? null : cursor.getString(trackerVideo3rdQuartileColumn));
                            if (video3rdQuartile == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            String[] videoEnd = stringArrayConverter.toStringArray(cursor.isNull(trackerVideoEndColumn) ? null : cursor.getString(trackerVideoEndColumn));
                            if (videoEnd == null) {
                                throw new IllegalStateException("Expected non-null java.lang.String[], but it was null.");
                            }
                            advertisingTrackers = new AdvertisingTrackers(impression, rewardClick, rewardImpression, skip, adReward, videoStart, video1stQuartile, videoMidpoint, video3rdQuartile, videoEnd);
                        }

                        StorableAdConfig storableAdConfig;
                        if (cursor.isNull(configCpiColumn) && cursor.isNull(configAudioMutedColumn)
                                && cursor.isNull(configSkipCountdownColumn) && cursor.isNull(configSkipDelayColumn)
                                && cursor.isNull(configPromptPlaybackColumn) && cursor.isNull(configPromptDismissColumn)) {
                            storableAdConfig = null;
                        } else {
                            // Within a present config, cpi and audioMuted are read directly, while
                            // the nested skip and prompt objects each follow the
                            // all-null-means-null rule over their own two columns.
                            double cpi = cursor.getDouble(configCpiColumn);
                            boolean audioMuted = cursor.getInt(configAudioMutedColumn) != 0;
                            SkipConfig skipConfig = (cursor.isNull(configSkipCountdownColumn) && cursor.isNull(configSkipDelayColumn)) ? null : new SkipConfig(cursor.getInt(configSkipCountdownColumn), cursor.getInt(configSkipDelayColumn));
                            PromptConfig promptConfig = (cursor.isNull(configPromptPlaybackColumn) && cursor.isNull(configPromptDismissColumn)) ? null : new PromptConfig(cursor.getInt(configPromptPlaybackColumn) != 0, cursor.getInt(configPromptDismissColumn) != 0);
                            // The constructor takes cpi, skip, prompt and then audioMuted, which
                            // is not the order of the columns.
                            storableAdConfig = new StorableAdConfig(cpi, skipConfig, promptConfig, audioMuted);
                        }

                        AuctionBid auctionBid;
                        if (cursor.isNull(auctionBidCpiColumn) && cursor.isNull(auctionBidCpmColumn) && cursor.isNull(auctionPlatformColumn)) {
                            auctionBid = null;
                        } else {
                            // bidCpi and bidCpm are read as primitive values; only platform keeps
                            // a null check.
                            auctionBid = new AuctionBid(cursor.getDouble(auctionBidCpiColumn), cursor.getInt(auctionBidCpmColumn), cursor.isNull(auctionPlatformColumn) ? null : cursor.getString(auctionPlatformColumn));
                        }

                        TargetAppStore targetAppStore;
                        if (cursor.isNull(targetAppStoreIdColumn) && cursor.isNull(targetAppIconUrlColumn) && cursor.isNull(targetAppStoreNameColumn)) {
                            targetAppStore = null;
                        } else {
                            targetAppStore = new TargetAppStore(
                                    cursor.isNull(targetAppStoreIdColumn) ? null : cursor.getString(targetAppStoreIdColumn),
                                    cursor.isNull(targetAppIconUrlColumn) ? null : cursor.getString(targetAppIconUrlColumn),
                                    cursor.isNull(targetAppStoreNameColumn) ? null : cursor.getString(targetAppStoreNameColumn));
                        }

                        InAppPurchase inAppPurchase;
                        if (cursor.isNull(purchaseProductIdColumn) && cursor.isNull(purchaseTypeColumn)
                                && cursor.isNull(purchaseIconUrlColumn) && cursor.isNull(purchaseStateColumn)
                                && cursor.isNull(purchaseNameColumn) && cursor.isNull(purchasePriceColumn)
                                && cursor.isNull(purchaseDescriptionColumn) && cursor.isNull(purchasePriceMicrosColumn)
                                && cursor.isNull(purchaseCurrencyCodeColumn) && cursor.isNull(purchaseOfferTokenColumn)) {
                            inAppPurchase = null;
                        } else {
                            String productId = cursor.isNull(purchaseProductIdColumn) ? null : cursor.getString(purchaseProductIdColumn);
                            // The stored name goes back through parseAdvertisingType, which throws
                            // IllegalArgumentException for a name it does not know, and that
                            // exception aborts the whole read.
                            AdvertisingType purchaseType = StorableAdvertisingDao.parseAdvertisingType(cursor.getString(purchaseTypeColumn));
                            String iconUrl = cursor.isNull(purchaseIconUrlColumn) ? null : cursor.getString(purchaseIconUrlColumn);
                            // Purchase state is decoded inline by the same rule: null stays null,
                            // the three names that bind writes map back to their constants, and
                            // any other string throws.
                            String stateValue = cursor.getString(purchaseStateColumn);
                            PurchaseState purchaseState;
                            if (stateValue == null) {
                                purchaseState = null;
                            } else if (stateValue.equals("LOADED")) {
                                purchaseState = PurchaseState.LOADED;
                            } else if (stateValue.equals("INVALID")) {
                                purchaseState = PurchaseState.INVALID;
                            } else if (stateValue.equals("NOT_LOADED")) {
                                purchaseState = PurchaseState.NOT_LOADED;
                            } else {
                                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + stateValue);
                            }
                            String name = cursor.isNull(purchaseNameColumn) ? null : cursor.getString(purchaseNameColumn);
                            String price = cursor.isNull(purchasePriceColumn) ? null : cursor.getString(purchasePriceColumn);
                            String description = cursor.isNull(purchaseDescriptionColumn) ? null : cursor.getString(purchaseDescriptionColumn);
                            // priceMicros stays boxed, so a null column reads back as null rather
                            // than as zero.
                            Long priceMicros = cursor.isNull(purchasePriceMicrosColumn) ? null : Long.valueOf(cursor.getLong(purchasePriceMicrosColumn));
                            String currencyCode = cursor.isNull(purchaseCurrencyCodeColumn) ? null : cursor.getString(purchaseCurrencyCodeColumn);
                            String offerToken = cursor.isNull(purchaseOfferTokenColumn) ? null : cursor.getString(purchaseOfferTokenColumn);
                            inAppPurchase = new InAppPurchase(productId, purchaseType, iconUrl, purchaseState, name, price, description, priceMicros, currencyCode, offerToken);
                        }

                        AdvertisingAsset advertisingAsset;
                        if (cursor.isNull(assetIsMissingColumn) && cursor.isNull(assetContentPathColumn) && cursor.isNull(assetAssetPathColumn)) {
                            advertisingAsset = null;
                        } else {
                            // isMissing is true for any non-zero stored value, matching the 1 or 0
                            // that bind writes.
                            advertisingAsset = new AdvertisingAsset(cursor.getInt(assetIsMissingColumn) != 0, cursor.isNull(assetContentPathColumn) ? null : cursor.getString(assetContentPathColumn), cursor.isNull(assetAssetPathColumn) ? null : cursor.getString(assetAssetPathColumn));
                        }

                        // The constructor takes campaignId and isOutdated last, after the embedded
                        // objects, so its argument order does not follow the column order.
                        arrayList.add(new StorableAdvertising(id, type, contentType, duration, advertisingSources, advertisingTrackers, storableAdConfig, auctionBid, targetAppStore, inAppPurchase, advertisingAsset, campaignId, isOutdated));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    // Releasing returns the RoomSQLiteQuery to Room's shared pool, so the query
                    // must not be used after this point.
                    roomQuery.release();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the rows whose id appears in the list, building the IN clause at run time because
     * its length depends on the list. For example, ids a and b give DELETE FROM
     * StorableAdvertising WHERE id IN (?,?), with a bound at position 1 and b at position 2.
     * Duplicate ids just take extra placeholders. A null entry is bound as NULL, and because a
     * comparison with NULL is never true in SQL, it matches no row.
     */
    @Override
    public Object deleteByIds(final List<String> ids, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public final Unit call() throws Exception {
                StringBuilder sql = StringUtil.newStringBuilder();
                sql.append("DELETE FROM StorableAdvertising WHERE id IN (");
                // Adds one placeholder per element. The list is read twice, here for its size and
                // below through its iterator, so it must not change between the two reads.
                StringUtil.appendPlaceholders(sql, ids.size());
                sql.append(")");
                SupportSQLiteStatement statement = StorableAdvertisingDao.this.database.compileStatement(sql.toString());
                Iterator<String> iterator = ids.iterator();
                // Bind positions start at 1 and advance once per element, whether the element is
                // null or not, so each value lands in its own placeholder.
                int index = 1;
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindString(index, id);
                    }
                    index++;
                }
                // Only the execution runs inside the transaction; compiling the statement and
                // binding the ids happen before the transaction begins.
                StorableAdvertisingDao.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    StorableAdvertisingDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    StorableAdvertisingDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Wraps the array and this DAO in a StorableAdvertisingInsertCallable and runs it as a write
     * through CoroutinesRoom, so what is done for each record is defined by that callable rather
     * than here.
     */
    @Override
    public Object insert(StorableAdvertising[] advertisings, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new StorableAdvertisingInsertCallable(this, advertisings), continuation);
    }
}
