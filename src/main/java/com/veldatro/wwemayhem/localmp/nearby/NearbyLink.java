package com.veldatro.wwemayhem.localmp.nearby;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Google Nearby Connections link between two devices. Every call returns immediately; results
 * arrive asynchronously and are queued as events, drained with {@link #pollEvent()}. Each event
 * is one leading kind byte followed by its body. Failures are reported as events, never thrown.
 */
public final class NearbyLink
{
  /** Text event: {@code "<endpoint>\t<name>"} of a discovered peer. */
  private static final byte KIND_ENDPOINT_FOUND = 4;
  /**
   * Text event: endpoint id of a peer that discovery no longer sees.
   */
  private static final byte KIND_ENDPOINT_LOST = 5;
  /**
   * Text event: "1" when advertising started, or "0", a tab and the failure text.
   */
  private static final byte KIND_ADVERTISING = 6;
  /**
   * Text event: same body as KIND_ADVERTISING, for discovery.
   */
  private static final byte KIND_DISCOVERING = 7;
  /** Text event: the reason the link ended or a connection attempt failed. */
  private static final byte KIND_DISCONNECTED = 2;

  /** Text event: {@code "<endpoint>\t<peer's advertised name>"}. */
  private static final byte KIND_CONNECTED = 1;
  /** Event body is the received payload bytes, unparsed. */
  private static final byte KIND_DATA = 0;
  public static final String VERSION = "nearby-phase1";

  public static String version()
  {
    return VERSION;
  }

  /** The endpoint accepted but not yet resolved. */
  private static volatile String pendingEndpoint;
  /**
   * Created lazily by clientFor and never reset, not even by close.
   */
  private static volatile ConnectionsClient client;
  private static volatile String connectedEndpoint;

  /** Endpoints refused because another link is held, or refused from the queue; their follow-up
   * callbacks are swallowed. */
  private static final Set<String> BUSY_REJECTED = ConcurrentHashMap.newKeySet();

  /** The endpoint this side dropped via disconnectPeer; its onDisconnected echo is ignored. */
  private static volatile String droppedEndpoint;

  private static final ConcurrentLinkedQueue<byte[]> EVENTS = new ConcurrentLinkedQueue<>();
  /**
   * Counts queued events beside EVENTS, because ConcurrentLinkedQueue.size() walks the whole
   * queue. It is raised only after a successful add and lowered only when a poll returns an event.
   */
  private static final AtomicInteger PENDING = new AtomicInteger();
  /**
   * Allows one link per device. Advertising and discovery both use it, and the two sides must
   * match.
   */
  private static final Strategy STRATEGY = Strategy.P2P_POINT_TO_POINT;
  /** Bumped by close(): async results issued under an older generation are dropped. */
  private static final AtomicInteger GENERATION = new AtomicInteger();

  /** When set, incoming connections are held in {@link #WAITING} instead of being accepted. */
  private static volatile boolean queueJoins;
  /** Incoming connections held until {@link #admit} or {@link #refuse}. */
  private static final Set<String> WAITING = ConcurrentHashMap.newKeySet();

  private static final EndpointDiscoveryCallback DISCOVERY = new EndpointDiscoveryCallback()
  {
    @Override
    public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info)
    {
      // Stored so KIND_CONNECTED can carry the name. Connection initiation overwrites it with the
      // name seen then.
      NAMES.put(endpointId, info.getEndpointName());
      offerText(KIND_ENDPOINT_FOUND, endpointId + "\t" + info.getEndpointName());
    }

    @Override
    public void onEndpointLost(String endpointId)
    {
      NAMES.remove(endpointId);
      offerText(KIND_ENDPOINT_LOST, endpointId);
    }
  };

  private static final ConnectionLifecycleCallback LIFECYCLE = new ConnectionLifecycleCallback()
  {
    @Override
    public void onConnectionInitiated(String endpointId, ConnectionInfo info)
    {
      if (info.isIncomingConnection()
          || endpointId.equals(dialEndpoint))
      {
        NAMES.put(endpointId, info.getEndpointName());
        ConnectionsClient c = client;
        if (c != null)
        {
          /** Already holding a different link: refuse this one. */
          String held = connectedEndpoint != null ? connectedEndpoint : pendingEndpoint;
          if (held != null && !held.equals(endpointId))
          {
            // Recorded before rejectConnection, so the onConnectionResult and onDisconnected that
            // follow this refusal are swallowed instead of being reported as the held link
            // failing.
            BUSY_REJECTED.add(endpointId);
            Log.i(TAG, "busy: rejecting " + endpointId + " (holding " + held + ")");
            try
            {
              c.rejectConnection(endpointId);
            }
            catch (Throwable swallow)
            {
              Log.w(TAG, "busy: reject failed for " + endpointId + ": " + describe(swallow));
            }
            // Our own dial ends here, so the caller is told.
            if (!info.isIncomingConnection())
            {
              forgetDial(endpointId);
              offerText(KIND_DISCONNECTED, "connect failed: busy (holding " + held + ")");
            }
            return;
          }
          if (info.isIncomingConnection() && queueJoins)
          {
            WAITING.add(endpointId);
            Log.i(TAG, "queue: holding " + endpointId + " (" + WAITING.size() + " waiting)");
            offerText(KIND_JOIN_REQUEST, endpointId + "\t" + info.getEndpointName());
            return;
          }
          // Set before acceptConnection, so isHeldLink already accepts this endpoint if its result
          // arrives quickly. It is reset to null below when the accept throws.
          pendingEndpoint = endpointId;
          try
          {
            c.acceptConnection(endpointId, PAYLOAD);
          }
          catch (Throwable escapedAcceptFailure)
          {
            pendingEndpoint = null;
            offerText(KIND_DISCONNECTED, "accept failed: " + describe(escapedAcceptFailure));
            return;
          }
          /** Our own dial: now waiting for the remote side to accept. */
          if (!info.isIncomingConnection()) offerText(KIND_AWAITING, endpointId);
        }
      }
      else
      {
        /** Our dial initiated after it was dropped: reject it. */
        Log.i(TAG,
            "stale: our dial to " + endpointId + " initiated after it was dropped - rejected");
        ConnectionsClient c = client;
        if (c != null)
        {
          try
          {
            c.rejectConnection(endpointId);
          }
          catch (Throwable rejectFailure)
          {
            Log.w(TAG,
                "stale: reject failed for " + endpointId + ": " + describe(rejectFailure));
          }
        }
      }
    }

    @Override
    public void onConnectionResult(String endpointId, ConnectionResolution result)
    {
      if (BUSY_REJECTED.remove(endpointId))
      {
        Log.i(TAG, "busy: " + endpointId + " resolved as "
            + ConnectionsStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
        return;
      }
      if (WAITING.remove(endpointId))
      {
        /** A queued joiner's attempt ended before admission. */
        NAMES.remove(endpointId);
        offerText(KIND_JOIN_WITHDRAWN, endpointId);
        return;
      }
      // Checked only after BUSY_REJECTED and WAITING. Those endpoints are never held, so checking
      // this first would log them as stale and skip the KIND_JOIN_WITHDRAWN event.
      if (!isHeldLink(endpointId) && !endpointId.equals(dialEndpoint))
      {
        Log.i(TAG, "stale: result for " + endpointId + " ("
            + ConnectionsStatusCodes.getStatusCodeString(result.getStatus().getStatusCode())
            + ") ignored (not the link this side holds)");
        return;
      }
      forgetDial(endpointId);
      if (endpointId.equals(pendingEndpoint)) pendingEndpoint = null;
      if (result.getStatus().isSuccess())
      {
        connectedEndpoint = endpointId;
        /** Once connected, stop advertising and discovery. */
        stopAdvertising();
        stopDiscovery();
        String name = NAMES.get(endpointId);
        offerText(KIND_CONNECTED, endpointId + "\t" + (name != null ? name : ""));
      }
      else
      {
        /** A rejection by the peer is reported as refused, anything else as disconnected. */
        int statusCode = result.getStatus().getStatusCode();
        offerText(statusCode == ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED ? KIND_REFUSED
            : KIND_DISCONNECTED,
            "connect rejected: " + ConnectionsStatusCodes.getStatusCodeString(statusCode) + " ("
                + statusCode + ")");
      }
    }

    @Override
    public void onDisconnected(String endpointId)
    {
      if (BUSY_REJECTED.remove(endpointId))
      {
        return;
      }
      if (WAITING.remove(endpointId))
      {
        /** A queued joiner's link dropped before admission. */
        NAMES.remove(endpointId);
        offerText(KIND_JOIN_WITHDRAWN, endpointId);
        return;
      }
      // The echo is consumed once. droppedEndpoint is reset, so a later disconnect of the same id
      // is handled normally.
      if (endpointId.equals(droppedEndpoint))
      {
        droppedEndpoint = null;
        NAMES.remove(endpointId);
        return;
      }
      if (!isHeldLink(endpointId) && !endpointId.equals(dialEndpoint))
      {
        NAMES.remove(endpointId);
        Log.i(TAG,
            "stale: onDisconnected for " + endpointId + " ignored (link already closed here)");
        return;
      }
      forgetDial(endpointId);
      if (endpointId.equals(connectedEndpoint)) connectedEndpoint = null;
      NAMES.remove(endpointId);
      offerText(KIND_DISCONNECTED, "peer disconnected");
    }
  };
  /** Peer endpointId -> advertised name, captured from discovery and connection initiation and
   * emitted with KIND_CONNECTED. */
  private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
  /** This device's advertised name, used when advertising and dialing. */
  private static volatile String localName = "player";
  /** The endpoint this side dialed; cleared when the dial fails, resolves or disconnects, and by
   * close. */
  private static volatile String dialEndpoint;
  private static final String TAG = "LocalMpNearby";
  /**
   * Text event: the peer rejected our dial or our acceptance.
   */
  private static final byte KIND_REFUSED = 8;
  /**
   * Text event: "<endpoint>\t<name>" of an incoming connection held in WAITING.
   */
  private static final byte KIND_JOIN_REQUEST = 9;
  /**
   * Text event: endpoint id of a waiting joiner whose attempt ended before admit.
   */
  private static final byte KIND_JOIN_WITHDRAWN = 10;
  /** Text event: endpoint id of our own dial that now waits for the peer to accept. */
  private static final byte KIND_AWAITING = 11;
  /** Text event: transport-level failure text for diagnosis. */
  private static final byte KIND_ERROR = 3;
  public static final String SERVICE_ID = "com.veldatro.wwemayhem.localmp";
  /**
   * Upper bound on undrained events. Reaching it fails the link in offer.
   */
  private static final int MAX_PENDING_EVENTS = 2048;

  private static boolean current(int generation)
  {
    return generation == GENERATION.get();
  }

  private static String describe(Throwable t)
  {
    if (t == null) return "unknown";
    if (t instanceof ApiException)
    {
      int code = ((ApiException) t).getStatusCode();
      // For example, a rejected connection yields "STATUS_CONNECTION_REJECTED (8004)".
      return ConnectionsStatusCodes.getStatusCodeString(code) + " (" + code + ")";
    }
    String msg = t.getMessage();
    return t.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
  }

  private NearbyLink()
  {
  }

  public static int playServicesStatus(Context context)
  {
    try
    {
      return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
    catch (Throwable escapedAvailabilityProbeFailure)
    {
      return ConnectionResult.INTERNAL_ERROR;
    }
  }

  /** A probe that fails reports enabled, so no gate closes on it. */
  public static boolean isLocationEnabled(Context context)
  {
    try
    {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (manager == null) return true;
      // If this method is missing on the running platform, the error is caught below and reported
      // as enabled.
      return manager.isLocationEnabled();
    }
    catch (Throwable escapedLocationProbeFailure)
    {
      return true;
    }
  }

  public static void setQueueJoins(boolean queue)
  {
    queueJoins = queue;
  }

  /** Accept a waiting joiner if no link is held; otherwise it stays waiting. */
  public static boolean admit(String endpointId)
  {
    ConnectionsClient c = client;
    if (endpointId == null || c == null || !WAITING.remove(endpointId)) return false;
    // A link became pending or connected after this joiner was queued. Putting it back keeps it
    // admissible later. The return value means only that an accept was issued; the outcome arrives
    // later as KIND_CONNECTED or KIND_DISCONNECTED.
    if (connectedEndpoint != null || pendingEndpoint != null)
    {
      WAITING.add(endpointId);
      return false;
    }
    pendingEndpoint = endpointId;
    try
    {
      c.acceptConnection(endpointId, PAYLOAD);
      return true;
    }
    catch (Throwable escapedAdmissionFailure)
    {
      pendingEndpoint = null;
      offerText(KIND_DISCONNECTED, "accept failed: " + describe(escapedAdmissionFailure));
      return false;
    }
  }

  /** Reject one queued connection without touching the active peer. */
  public static void refuse(String endpointId)
  {
    ConnectionsClient c = client;
    if (endpointId == null || !WAITING.remove(endpointId) || c == null) return;
    // WAITING has already lost this id, so the result and disconnect callbacks of the rejection
    // reach BUSY_REJECTED and emit no KIND_JOIN_WITHDRAWN.
    BUSY_REJECTED.add(endpointId);
    try
    {
      c.rejectConnection(endpointId);
    }
    catch (Throwable rejectFailure)
    {
      Log.w(TAG, "queue: reject failed for " + endpointId + ": " + describe(rejectFailure));
    }
  }

  /** Start advertising. Emits one KIND_ADVERTISING event: "1" on success, or "0", a tab and a
   * diagnostic message on failure. */
  public static void startAdvertising(Context context, String deviceName, String serviceId)
  {
    // Captured before the client is fetched, so a close() made while advertising starts turns both
    // listeners into no-ops.
    final int generation = GENERATION.get();
    localName = deviceName != null ? deviceName : "player";
    ConnectionsClient c = clientFor(context);
    if (c == null)
    {
      offerText(KIND_ADVERTISING, "0\tNearby unavailable");
      return;
    }
    try
    {
      AdvertisingOptions options =
          new AdvertisingOptions.Builder().setStrategy(STRATEGY).build();
      Task<Void> advertising =
          c.startAdvertising(localName, id(serviceId), LIFECYCLE, options);
      advertising.addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void ignored)
        {
          if (current(generation)) offerText(KIND_ADVERTISING, "1");
        }
      });
      advertising.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception failure)
        {
          if (current(generation))
            offerText(KIND_ADVERTISING, "0\t" + describe(failure));
        }
      });
    }
    catch (Throwable failure)
    {
      // This catch is synchronous and belongs to the current call, so no generation check is
      // needed.
      offerText(KIND_ADVERTISING, "0\t" + describe(failure));
    }
  }

  /** Start discovery. Emits one KIND_DISCOVERING event, same contract as {@link #startAdvertising}. */
  public static void startDiscovery(Context context, String serviceId)
  {
    final int generation = GENERATION.get();
    ConnectionsClient c = clientFor(context);
    if (c == null)
    {
      offerText(KIND_DISCOVERING, "0\tNearby unavailable");
      return;
    }
    try
    {
      DiscoveryOptions options =
          new DiscoveryOptions.Builder().setStrategy(STRATEGY).build();
      Task<Void> discovering = c.startDiscovery(id(serviceId), DISCOVERY, options);
      discovering.addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void ignored)
        {
          if (current(generation)) offerText(KIND_DISCOVERING, "1");
        }
      });
      discovering.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception failure)
        {
          if (current(generation))
            offerText(KIND_DISCOVERING, "0\t" + describe(failure));
        }
      });
    }
    catch (Throwable failure)
    {
      offerText(KIND_DISCOVERING, "0\t" + describe(failure));
    }
  }

  public static void setLocalName(String deviceName)
  {
    localName = deviceName != null ? deviceName : "player";
  }

  private static final PayloadCallback PAYLOAD = new PayloadCallback()
  {
    @Override
    public void onPayloadReceived(String endpointId, Payload payload)
    {
      /** Trailing payloads from a link this side dropped are ignored. */
      if (endpointId.equals(droppedEndpoint)) return;
      if (!isHeldLink(endpointId))
      {
        Log.i(TAG, "stale: payload from " + endpointId + " ignored (not the link this side holds)");
        return;
      }
      try
      {
        if (payload.getType() != Payload.Type.BYTES)
        {
          offerText(KIND_ERROR, "unexpected payload type " + payload.getType());
          return;
        }
        byte[] bytes = payload.asBytes();
        // Empty payloads produce no event, matching send, which never sends empty bytes.
        if (bytes == null || bytes.length == 0) return;
        offer(encode(KIND_DATA, bytes));
      }
      catch (Throwable failure)
      {
        offerText(KIND_ERROR, "payload: " + describe(failure));
      }
    }

    @Override
    public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update)
    {
    }
  };

  public static void clearEvents()
  {
    EVENTS.clear();
    PENDING.set(0);
  }

  /**
   * Forget all link state and stop every advertisement, discovery and connection. The generation
   * advances first so that late async results are dropped.
   */
  public static void close()
  {
    // The generation is bumped before any state is cleared. A success or failure listener that
    // fires from here on sees a stale generation and queues nothing.
    GENERATION.incrementAndGet();
    ConnectionsClient c = client;
    connectedEndpoint = null;
    droppedEndpoint = null;
    pendingEndpoint = null;
    dialEndpoint = null;
    BUSY_REJECTED.clear();
    WAITING.clear();
    // Queueing is turned off, so joins after close are accepted directly until setQueueJoins is
    // called again.
    queueJoins = false;
    NAMES.clear();
    if (c != null)
    {
      try
      {
        c.stopAllEndpoints();
      }
      catch (Throwable escapedCloseFailure)
      {
      }
    }
    // Cleared last, so events queued while stopAllEndpoints runs are also discarded.
    clearEvents();
  }

  /**
   * Drop the held peer link, if any, without closing the transport. The dropped endpoint is
   * remembered so that its onDisconnected echo is ignored.
   */
  public static void disconnectPeer()
  {
    String endpoint = connectedEndpoint != null ? connectedEndpoint : pendingEndpoint;
    connectedEndpoint = null;
    pendingEndpoint = null;
    ConnectionsClient c = client;
    if (endpoint != null && c != null)
    {
      // A pending link may be our own dial, whose late result must not connect it.
      forgetDial(endpoint);
      // Only one dropped endpoint is remembered. Calling again after another link connects
      // replaces it.
      droppedEndpoint = endpoint;
      NAMES.remove(endpoint);
      try
      {
        c.disconnectFromEndpoint(endpoint);
      }
      catch (Throwable escapedDisconnectFailure)
      {
      }
    }
  }

  /**
   * Drain one framed event ({@code kind byte + body}), or {@code null} when
   * none is waiting.
   */
  public static byte[] pollEvent()
  {
    byte[] event = EVENTS.poll();
    // Decremented only when an event was actually removed, keeping PENDING at or above zero.
    if (event != null) PENDING.decrementAndGet();
    return event;
  }

  public static void stopAdvertising()
  {
    ConnectionsClient c = client;
    if (c != null)
    {
      try
      {
        c.stopAdvertising();
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  public static void stopDiscovery()
  {
    ConnectionsClient c = client;
    if (c != null)
    {
      try
      {
        c.stopDiscovery();
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /** Dial a discovered peer by its endpoint id. */
  public static void requestConnection(Context context, final String endpointId)
  {
    final int generation = GENERATION.get();
    ConnectionsClient c = clientFor(context);
    if (c == null)
    {
      offerText(KIND_DISCONNECTED, "Nearby unavailable");
      return;
    }
    /** Set before the request so the lifecycle callbacks recognize this dial. */
    dialEndpoint = endpointId;
    try
    {
      Task<Void> promise = c.requestConnection(localName, endpointId, LIFECYCLE);
      promise.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception failure)
        {
          if (!current(generation)) return;
          // forgetDial clears only a matching dial, so a newer dial to another endpoint made after
          // this one survives this failure.
          forgetDial(endpointId);
          offerText(isRejected(failure) ? KIND_REFUSED : KIND_DISCONNECTED,
              "connect failed: " + describe(failure));
        }
      });
    }
    catch (Throwable escapedOutboundFailure)
    {
      forgetDial(endpointId);
      offerText(KIND_DISCONNECTED, "connect failed: " + describe(escapedOutboundFailure));
    }
  }

  /** Send bytes to the connected peer; does nothing without a connection or with no bytes. */
  public static void send(final byte[] bytes)
  {
    ConnectionsClient c = client;
    String endpoint = connectedEndpoint;
    if (c == null || endpoint == null || bytes == null || bytes.length == 0) return;
    final int generation = GENERATION.get();
    try
    {
      Task<Void> delivery = c.sendPayload(endpoint, Payload.fromBytes(bytes));
      delivery.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception failure)
        {
          if (!current(generation)) return;
          offerText(KIND_ERROR, "send failed: " + describe(failure));
        }
      });
    }
    catch (Throwable failure)
    {
      offerText(KIND_ERROR, "send failed: " + describe(failure));
    }
  }

  private static boolean isRejected(Throwable failure)
  {
    return failure instanceof ApiException
        && ((ApiException) failure).getStatusCode()
            == ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED;
  }

  /** True when {@code endpoint} is the connected or pending link. */
  private static boolean isHeldLink(String endpoint)
  {
    return endpoint != null && (endpoint.equals(connectedEndpoint) || endpoint.equals(pendingEndpoint));
  }

  /** Clear the dial only when it is still this endpoint's. */
  private static void forgetDial(String endpoint)
  {
    if (endpoint != null && endpoint.equals(dialEndpoint)) dialEndpoint = null;
  }

  private static ConnectionsClient clientFor(Context context)
  {
    ConnectionsClient existing = client;
    if (existing != null) return existing;
    if (context == null) return null;
    try
    {
      // The application context is used so the cached client keeps no reference to a shorter-lived
      // context. Once a client is cached, later contexts are ignored.
      Context app = context.getApplicationContext();
      existing = Nearby.getConnectionsClient(app != null ? app : context);
      client = existing;
      return existing;
    }
    catch (Throwable getClientFailure)
    {
      offerText(KIND_ERROR, "Nearby client: " + describe(getClientFailure));
      return null;
    }
  }

  private static String id(String serviceId)
  {
    // Null or empty falls back to SERVICE_ID. Advertiser and discoverer must use the same id to
    // find each other.
    return serviceId != null && !serviceId.isEmpty() ? serviceId : SERVICE_ID;
  }

  private static byte[] encode(byte kind, byte[] data)
  {
    // Frame length is body length plus one. For example, kind 1 with text "e1\tp2" gives 6 bytes:
    // 1, then the five UTF-8 bytes. Null data gives a one-byte frame.
    byte[] frame = new byte[(data != null ? data.length : 0) + 1];
    frame[0] = kind;
    if (data != null && data.length > 0) System.arraycopy(data, 0, frame, 1, data.length);
    return frame;
  }

  private static byte[] encodeText(byte kind, String text)
  {
    return encode(kind, text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0]);
  }

  private static void offer(byte[] event)
  {
    if (PENDING.get() >= MAX_PENDING_EVENTS)
    {
      /** Too many undrained events: drop them, report the link as failed and stop all endpoints. */
      EVENTS.clear();
      PENDING.set(1);
      // PENDING is reset to 1 to count only the overflow notice. The event that tripped the limit
      // is dropped along with the 2048 already queued, so the next poll returns this failure
      // alone.
      EVENTS.add(encodeText(KIND_DISCONNECTED, "receive queue overflow (" + MAX_PENDING_EVENTS + " events undrained) - link failed"));
      ConnectionsClient c = client;
      connectedEndpoint = null;
      if (c != null)
      {
        try
        {
          c.stopAllEndpoints();
        }
        catch (Throwable ignored)
        {}
      }
      return;
    }
    EVENTS.add(event);
    PENDING.incrementAndGet();
  }

  private static void offerText(byte kind, String text)
  {
    offer(encodeText(kind, text));
  }
}
