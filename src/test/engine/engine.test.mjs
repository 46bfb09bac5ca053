// The catalog engine's own logic, without YouTube: the bridge to AudioCatalog and the Page mapping.
import assert from 'node:assert/strict';
import { test } from 'node:test';

import { allowed, createBridge } from '../../main/assets/engine/boot.mjs';
import { createCatalog, EngineError } from '../../main/assets/engine/catalog-core.mjs';

function fakeNative() {
  const native = { completed: [], fetches: [] };
  native.complete = (raw) => native.completed.push(JSON.parse(raw));
  native.fetch = (raw) => native.fetches.push(JSON.parse(raw));
  return native;
}

const settle = () => new Promise((resolve) => setTimeout(resolve, 0));

test('dordevexRun answers through NativeAudio.complete with data or with an error', async () => {
  const native = fakeNative();
  const scope = {};
  createBridge(native, scope, {
    async echo(value) { return { value }; },
    async broken() { throw new EngineError('Escribe qué quieres buscar.'); },
    async crashed() { throw new Error('socket closed'); },
  });
  scope.dordevexRun('1', 'echo', ['hola']);
  scope.dordevexRun('2', 'broken', []);
  scope.dordevexRun('3', 'crashed', []);
  scope.dordevexRun('4', 'toString', []);
  await settle();
  const byId = Object.fromEntries(native.completed.map((answer) => [answer.id, answer]));
  assert.deepEqual(byId['1'], { id: '1', data: { value: 'hola' } });
  assert.deepEqual(byId['2'], { id: '2', error: 'Escribe qué quieres buscar.' });
  assert.match(byId['3'].error, /^No se pudo consultar YouTube/);
  assert.equal(byId['4'].error, 'Esta consulta no está disponible.');
});

test('a fetch goes out as one request and its Base64 chunks come back as one response', async () => {
  const native = fakeNative();
  const scope = {};
  const bridge = createBridge(native, scope, {});
  const answer = bridge.fetch('https://www.youtube.com/youtubei/v1/search', {
    method: 'POST', headers: { 'Content-Type': 'application/json' }, body: '{"query":"música"}',
  });
  await settle();
  const job = native.fetches[0];
  assert.match(job.id, /^[0-9]{1,12}$/);
  assert.equal(job.url, 'https://www.youtube.com/youtubei/v1/search');
  assert.equal(job.method, 'POST');
  assert.equal(job.headers['content-type'], 'application/json');
  assert.equal(job.body, '{"query":"música"}');
  const base64 = Buffer.from('{"contents":"ok"}').toString('base64');
  scope.dordevexFetchChunk(job.id, base64.slice(0, 8));
  scope.dordevexFetchChunk(job.id, base64.slice(8));
  scope.dordevexFetchDone(job.id, 200, { 'content-type': 'application/json' }, false);
  const response = await answer;
  assert.equal(response.status, 200);
  assert.deepEqual(await response.json(), { contents: 'ok' });
});

test('a failed fetch rejects, and hosts that the app refuses never reach it', async () => {
  const native = fakeNative();
  const scope = {};
  const bridge = createBridge(native, scope, {});
  const answer = bridge.fetch('https://youtubei.googleapis.com/v1/player');
  await settle();
  scope.dordevexFetchDone(native.fetches[0].id, 0, {}, true);
  await assert.rejects(answer, TypeError);
  for (const url of ['http://www.youtube.com/', 'https://www.youtube.com:8443/', 'https://user@www.youtube.com/', 'https://example.com/']) {
    assert.equal(allowed(url), false, url);
    await assert.rejects(bridge.fetch(url), TypeError);
  }
  assert.equal(native.fetches.length, 1);
});

test('one result of each kind maps into the Page shape, with a continuation for more', async () => {
  const more = { results: [{ type: 'Video', video_id: 'kJQP7kiw5Fk', title: { text: 'Despacito' }, author: { name: 'Luis Fonsi' }, thumbnails: [] }] };
  const search = {
    has_continuation: true,
    getContinuation: async () => more,
    results: [
      { type: 'Video', video_id: 'dQw4w9WgXcQ', title: { text: 'Never Gonna Give You Up' }, author: { name: 'Rick Astley' },
        thumbnails: [{ url: '//i.ytimg.com/vi/dQw4w9WgXcQ/hq720.jpg' }] },
      { type: 'ItemSection', contents: [
        { type: 'LockupView', content_type: 'PLAYLIST', content_id: 'PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI',
          metadata: { title: { text: 'Éxitos' }, metadata: { metadata_rows: [{ metadata_parts: [{ text: { text: 'YouTube Music' } }] }] } },
          content_image: { primary_thumbnail: { image: [{ url: 'https://i.ytimg.com/vi/x/hqdefault.jpg' }] } } },
      ] },
      { type: 'Channel', id: 'UC-9-kyTW8ZkZNDHQJ6FgpwQ', author: { name: 'Music', thumbnails: [{ url: 'https://yt3.ggpht.com/a' }] } },
      { type: 'Video', video_id: 'not-an-id', title: { text: 'Roto' } },
      { type: 'Shelf', title: { text: 'Sin contenido' } },
    ],
  };
  let asked;
  const catalog = createCatalog(async () => ({ search: async (query, filters) => { asked = [query, filters]; return search; } }));
  const page = await catalog.search('  música ', 'playlist');
  assert.deepEqual(asked, ['música', { type: 'playlist' }]);
  assert.deepEqual(page.items, [
    { id: 'dQw4w9WgXcQ', title: 'Never Gonna Give You Up', artist: 'Rick Astley', thumbnail: 'https://i.ytimg.com/vi/dQw4w9WgXcQ/hq720.jpg',
      kind: 'video', url: 'https://www.youtube.com/watch?v=dQw4w9WgXcQ' },
    { id: 'PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI', title: 'Éxitos', artist: 'YouTube Music', thumbnail: 'https://i.ytimg.com/vi/x/hqdefault.jpg',
      kind: 'playlist', url: 'https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI' },
    { id: 'UC-9-kyTW8ZkZNDHQJ6FgpwQ', title: 'Music', artist: 'YouTube', thumbnail: 'https://yt3.ggpht.com/a',
      kind: 'channel', url: 'https://www.youtube.com/channel/UC-9-kyTW8ZkZNDHQJ6FgpwQ' },
  ]);
  assert.equal(page.title, '');
  const next = await catalog.more(page.continuation);
  assert.deepEqual(next.items.map((item) => item.id), ['kJQP7kiw5Fk']);
  assert.equal(next.continuation, '');
  await assert.rejects(catalog.more(page.continuation), EngineError);
});
