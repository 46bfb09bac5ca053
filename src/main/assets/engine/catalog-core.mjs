// The catalog operations that AudioCatalog runs: each one answers a Page
// {items: [{id, title, artist, thumbnail, kind, url}], continuation, title}, or for resolve a
// Source {videoId, url, videoUrl, userAgent, title, artist, canonicalUrl}. client() gives the
// youtubei.js Innertube instance, created on first use.

// Errors whose message is meant for the user; any other error gets a general message.
export class EngineError extends Error {}

const VIDEO_ID = /^[A-Za-z0-9_-]{11}$/;
const PLAYLIST_ID = /^[A-Za-z0-9_-]{10,100}$/;
const CHANNEL_ID = /^UC[A-Za-z0-9_-]{22}$/;
const KINDS = new Set(['video', 'playlist', 'channel']);
const MAX_ITEMS = 300;

const VIDEO_NODES = new Set(['Video', 'CompactVideo', 'GridVideo', 'PlaylistVideo', 'PlaylistPanelVideo']);
const PLAYLIST_NODES = new Set(['Playlist', 'GridPlaylist', 'CompactPlaylist']);
const CHANNEL_NODES = new Set(['Channel', 'GridChannel']);
const LOCKUP_KINDS = { VIDEO: 'video', PLAYLIST: 'playlist', ALBUM: 'playlist', PODCAST: 'playlist', CHANNEL: 'channel' };

function text(value) {
  if (value == null) return '';
  if (typeof value === 'string') return value.trim();
  if (typeof value.text === 'string') return value.text.trim();
  if (typeof value.name === 'string') return value.name.trim();
  return String(value).trim();
}

function thumbnail(list) {
  const first = Array.isArray(list) && list.length ? list[0] : null;
  const url = first && typeof first.url === 'string' ? (first.url.startsWith('//') ? 'https:' + first.url : first.url) : '';
  return url.startsWith('https://') ? url : '';
}

function link(kind, id) {
  if (kind === 'video') return 'https://www.youtube.com/watch?v=' + id;
  if (kind === 'playlist') return 'https://www.youtube.com/playlist?list=' + id;
  return 'https://www.youtube.com/' + (id.startsWith('@') ? id : 'channel/' + id);
}

function validId(kind, id) {
  if (typeof id !== 'string') return false;
  if (kind === 'video') return VIDEO_ID.test(id);
  if (kind === 'playlist') return PLAYLIST_ID.test(id);
  return CHANNEL_ID.test(id) || /^@[^\s/?#]{1,100}$/.test(id);
}

// One search, playlist, channel or related result as a Page item, or null when it is none.
export function toItem(node) {
  if (!node || typeof node !== 'object') return null;
  let kind, id, title, artist, image;
  if (VIDEO_NODES.has(node.type)) {
    kind = 'video'; id = node.video_id ?? node.id; title = text(node.title);
    artist = text(node.author) || text(node.short_byline_text); image = thumbnail(node.thumbnails);
  } else if (PLAYLIST_NODES.has(node.type)) {
    kind = 'playlist'; id = node.id; title = text(node.title); artist = text(node.author); image = thumbnail(node.thumbnails);
  } else if (CHANNEL_NODES.has(node.type)) {
    kind = 'channel'; id = node.id; title = text(node.author) || text(node.title); artist = 'YouTube';
    image = thumbnail(node.author?.thumbnails ?? node.thumbnails);
  } else if (node.type === 'LockupView') {
    kind = LOCKUP_KINDS[node.content_type]; id = node.content_id; title = text(node.metadata?.title);
    const row = node.metadata?.metadata?.metadata_rows?.[0]?.metadata_parts?.[0];
    artist = text(row?.text);
    image = thumbnail(node.content_image?.image ?? node.content_image?.primary_thumbnail?.image);
  } else {
    return null;
  }
  if (!kind || !validId(kind, id)) return null;
  return { id, title: title || 'Contenido de YouTube', artist: artist || 'YouTube', thumbnail: image, kind, url: link(kind, id) };
}

// Results can sit inside shelves and sections; their items are taken in order, a few levels deep.
function collect(nodes, out, depth) {
  for (const node of nodes ?? []) {
    const item = toItem(node);
    if (item) out.push(item);
    else if (depth < 3 && node && typeof node === 'object') {
      const inner = node.contents ?? node.items ?? node.content?.items ?? node.content?.contents;
      if (Array.isArray(inner)) collect(inner, out, depth + 1);
    }
  }
  return out;
}

function nodesOf(feed) {
  return feed?.results ?? feed?.items ?? feed?.videos ?? [];
}

export function createCatalog(client) {
  // Feeds that can load more, kept under the continuation handed out with their page.
  const feeds = new Map();
  let counter = 0;

  function page(feed, title, skip) {
    const seen = new Set();
    const items = collect(nodesOf(feed), [], 0).filter((item) => {
      const key = item.kind + ':' + item.id;
      if (item.id === skip || seen.has(key)) return false;
      seen.add(key);
      return true;
    }).slice(0, MAX_ITEMS);
    let continuation = '';
    if (feed?.has_continuation && typeof feed.getContinuation === 'function') {
      continuation = 'c' + (++counter);
      feeds.set(continuation, feed);
    }
    return { items, continuation, title: title || '' };
  }

  function required(value, pattern, message) {
    if (typeof value !== 'string' || !pattern.test(value)) throw new EngineError(message);
    return value;
  }

  return {
    async search(query, kind) {
      const text = typeof query === 'string' ? query.trim() : '';
      if (!text || text.length > 500) throw new EngineError('Escribe qué quieres buscar.');
      const yt = await client();
      return page(await yt.search(text, { type: KINDS.has(kind) ? kind : 'video' }), '');
    },

    // YouTube's own suggestions for the video; without them, a search for the hint (artist or title).
    async related(videoId, hint) {
      required(videoId, VIDEO_ID, 'El video no es válido.');
      const yt = await client();
      let related = { items: [], continuation: '', title: '' };
      try {
        related = page({ results: (await yt.getInfo(videoId)).watch_next_feed ?? [] }, '', videoId);
      } catch {
        // The search below still gives recommendations.
      }
      related.items = related.items.filter((item) => item.kind === 'video');
      if (related.items.length || typeof hint !== 'string' || !hint.trim()) return related;
      return page(await yt.search(hint.trim(), { type: 'video' }), '', videoId);
    },

    async playlist(playlistId) {
      required(playlistId, PLAYLIST_ID, 'La lista no es válida.');
      const yt = await client();
      const list = await yt.getPlaylist(playlistId);
      return page(list, text(list.info?.title));
    },

    // A channel URL (…/channel/UC… or …/@handle), a bare id or a handle.
    async channel(target) {
      if (typeof target !== 'string' || !target.trim()) throw new EngineError('El canal no es válido.');
      const yt = await client();
      let id = /(?:^|\/channel\/)(UC[A-Za-z0-9_-]{22})(?:[/?#]|$)/.exec(target.trim())?.[1];
      if (!id) {
        const url = target.startsWith('@') ? 'https://www.youtube.com/' + target.trim() : target.trim();
        id = (await yt.resolveURL(url))?.payload?.browseId;
      }
      if (!CHANNEL_ID.test(id ?? '')) throw new EngineError('No se encontró este canal.');
      const channel = await yt.getChannel(id);
      return page(await channel.getVideos(), text(channel.metadata?.title));
    },

    async more(continuation) {
      const feed = feeds.get(continuation);
      if (!feed) throw new EngineError('Estos resultados ya no están disponibles. Vuelve a buscar.');
      feeds.delete(continuation);
      return page(await feed.getContinuation(), '');
    },

    // The best audio-only MP4 stream, and a video-only MP4 stream when there is one.
    async resolve(videoId) {
      required(videoId, VIDEO_ID, 'El video no es válido.');
      const yt = await client();
      const info = await yt.getBasicInfo(videoId);
      const player = yt.session.player;
      let url = '';
      try {
        url = await info.chooseFormat({ type: 'audio', quality: 'best', format: 'mp4' }).decipher(player);
      } catch {
        // Answered below as no compatible audio.
      }
      if (!isStream(url)) throw new EngineError('Este contenido no tiene audio compatible.');
      let videoUrl = '';
      try {
        const format = info.chooseFormat({ type: 'video', quality: '720p', format: 'mp4' });
        const candidate = format.has_video && !format.has_audio ? await format.decipher(player) : '';
        if (isStream(candidate)) videoUrl = candidate;
      } catch {
        // Audio alone still plays.
      }
      return {
        videoId,
        url,
        videoUrl,
        userAgent: globalThis.navigator?.userAgent ?? '',
        title: text(info.basic_info?.title) || 'Video de YouTube',
        artist: text(info.basic_info?.author) || 'YouTube',
        canonicalUrl: link('video', videoId),
      };
    },

    async warm() {
      await client();
      return {};
    },
  };
}

// What AudioStreamSource accepts: HTTPS to googlevideo.com, path /videoplayback.
export function isStream(url) {
  try {
    const parsed = new URL(url);
    return parsed.protocol === 'https:' && (parsed.hostname === 'googlevideo.com' || parsed.hostname.endsWith('.googlevideo.com'))
      && (parsed.port === '' || parsed.port === '443') && parsed.username === '' && parsed.hash === ''
      && (parsed.pathname === '/videoplayback' || parsed.pathname.startsWith('/videoplayback/'));
  } catch {
    return false;
  }
}
