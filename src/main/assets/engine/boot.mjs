// The JavaScript side of AudioCatalog's bridge. NativeAudio (added by AudioCatalog) takes finished
// operations through complete(), network requests through fetch() and the start signal through
// ready(); the app calls back into window.dordevexRun, dordevexFetchChunk and dordevexFetchDone.
import { createCatalog, EngineError } from './catalog-core.mjs';

// The hosts that AudioCatalog.allowed() lets through; anything else is refused before the bridge.
const HOSTS = new Set(['www.youtube.com', 'm.youtube.com', 'youtube.com', 'youtubei.googleapis.com']);

export function allowed(url) {
  try {
    const parsed = new URL(url);
    return parsed.protocol === 'https:' && (parsed.port === '' || parsed.port === '443')
      && parsed.username === '' && parsed.password === '' && HOSTS.has(parsed.hostname);
  } catch {
    return false;
  }
}

// Responses with these statuses carry no body.
const EMPTY_STATUSES = new Set([101, 204, 205, 304]);

export function createBridge(native, scope, catalog) {
  const pending = new Map();
  let counter = 0;

  scope.dordevexRun = (id, op, args) => {
    const run = Object.hasOwn(catalog, op) ? catalog[op] : null;
    Promise.resolve()
      .then(() => {
        if (!run) throw new EngineError('Esta consulta no está disponible.');
        return run(...(Array.isArray(args) ? args : []));
      })
      .then(
        (data) => native.complete(JSON.stringify({ id, data })),
        (error) => native.complete(JSON.stringify({ id, error: userMessage(error) })));
  };

  // The body arrives as Base64 parts of whole 4-character groups, then the status and headers.
  scope.dordevexFetchChunk = (id, part) => {
    const request = pending.get(id);
    if (request) request.parts.push(part);
  };

  scope.dordevexFetchDone = (id, status, headers, error) => {
    const request = pending.get(id);
    if (!request) return;
    pending.delete(id);
    if (error || status < 200 || status > 599) {
      request.reject(new TypeError('La conexión con YouTube falló.'));
      return;
    }
    const binary = atob(request.parts.join(''));
    const bytes = new Uint8Array(binary.length);
    for (let index = 0; index < binary.length; index++) bytes[index] = binary.charCodeAt(index);
    request.resolve(new Response(EMPTY_STATUSES.has(status) ? null : bytes, { status, headers: headers || {} }));
  };

  // A fetch() for youtubei.js that goes out through the app, which makes the HTTPS request.
  async function fetch(input, init) {
    const request = new Request(input, init);
    if (!allowed(request.url)) throw new TypeError('Destino no permitido: ' + request.url);
    const headers = {};
    request.headers.forEach((value, name) => { headers[name] = value; });
    const body = request.method === 'POST' ? await request.text() : '';
    const id = String(++counter);
    return new Promise((resolve, reject) => {
      pending.set(id, { parts: [], resolve, reject });
      native.fetch(JSON.stringify({ id, url: request.url, method: request.method, headers, body }));
    });
  }

  return { fetch };
}

function userMessage(error) {
  return error instanceof EngineError ? error.message
    : 'No se pudo consultar YouTube. Revisa tu conexión e inténtalo otra vez.';
}

// In the app's WebView: load youtubei.js, join it to the bridge and tell the app it can call.
if (globalThis.NativeAudio) {
  const native = globalThis.NativeAudio;
  import('./youtube.js').then(({ Innertube, Platform }) => {
    // youtubei.js needs an evaluator for the player's signature functions.
    Platform.shim.eval = (data, env) => {
      const properties = [];
      if (env.n) properties.push('n: exportedVars.nFunction(' + JSON.stringify(env.n) + ')');
      if (env.sig) properties.push('sig: exportedVars.sigFunction(' + JSON.stringify(env.sig) + ')');
      return new Function(data.output + '\nreturn { ' + properties.join(', ') + ' }')();
    };
    let client = null;
    const bridge = createBridge(native, globalThis, createCatalog(() => {
      client ??= Innertube.create({ fetch: (input, init) => bridge.fetch(input, init), retrieve_player: true })
        .catch((error) => { client = null; throw error; });
      return client;
    }));
    native.ready();
  });
}
