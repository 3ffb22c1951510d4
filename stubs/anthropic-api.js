// Plain stand-in for the Anthropic Messages API, for running the Claude Code program offline.
// It is no model: each reply is computed from the request. Listens on 127.0.0.1 only.
// Run: node stubs/anthropic-api.js [port]   (default port 8787)
// Point the program at it: ANTHROPIC_BASE_URL=http://127.0.0.1:8787 ANTHROPIC_API_KEY=<any value>
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 8787);

function texts(content) {
    if (typeof content === 'string') return [content];
    return (content || []).filter(b => b.type === 'text').map(b => b.text);
}

function reply(body) {
    const userTexts = [];
    const systemTexts = texts(body.system);
    for (const message of body.messages || []) {
        if (message.role === 'user') {
            userTexts.push(...texts(message.content).filter(t => !t.startsWith('<system-reminder>')));
        } else if (message.role === 'system') {
            systemTexts.push(...texts(message.content));
        }
    }
    // The field names are the quoted words after "JSON array", in the same system text.
    const schema = systemTexts.find(t => t.includes('JSON array'));
    if (schema === undefined) return 'You said: ' + userTexts.join(' | ');
    const last = userTexts[userTexts.length - 1] || '';
    const item = {};
    for (const match of schema.slice(schema.indexOf('JSON array')).matchAll(/"([^"]+)"/g)) item[match[1]] = last;
    return JSON.stringify([item]);
}

function sendEvent(res, type, data) {
    res.write('event: ' + type + '\ndata: ' + JSON.stringify({ type, ...data }) + '\n\n');
}

http.createServer((req, res) => {
    let raw = '';
    req.on('data', chunk => raw += chunk);
    req.on('end', () => {
        if (req.method !== 'POST' || req.url.split('?')[0] !== '/v1/messages') {
            res.writeHead(404, { 'content-type': 'application/json' });
            res.end(JSON.stringify({ type: 'error', error: { type: 'not_found_error', message: 'Not found: ' + req.url } }));
            return;
        }
        const body = JSON.parse(raw);
        const text = reply(body);
        const usage = { input_tokens: Math.ceil(raw.length / 4), output_tokens: Math.ceil(text.length / 4) };
        const message = { id: 'msg_' + Date.now(), type: 'message', role: 'assistant', model: body.model,
            content: [{ type: 'text', text }], stop_reason: 'end_turn', stop_sequence: null, usage };
        if (!body.stream) {
            res.writeHead(200, { 'content-type': 'application/json' });
            res.end(JSON.stringify(message));
            return;
        }
        res.writeHead(200, { 'content-type': 'text/event-stream', 'cache-control': 'no-cache' });
        sendEvent(res, 'message_start', { message: { ...message, content: [], stop_reason: null, usage: { ...usage, output_tokens: 0 } } });
        sendEvent(res, 'content_block_start', { index: 0, content_block: { type: 'text', text: '' } });
        sendEvent(res, 'content_block_delta', { index: 0, delta: { type: 'text_delta', text } });
        sendEvent(res, 'content_block_stop', { index: 0 });
        sendEvent(res, 'message_delta', { delta: { stop_reason: 'end_turn', stop_sequence: null }, usage: { output_tokens: usage.output_tokens } });
        sendEvent(res, 'message_stop', {});
        res.end();
    });
}).listen(port, '127.0.0.1', () => console.log('Anthropic API stand-in listening on http://127.0.0.1:' + port));
