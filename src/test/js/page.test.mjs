// The built page in headless Chromium, with the activity's bridge script over a recording Android.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { chromium } from 'playwright-core';

const root = new URL('../../../', import.meta.url);
const activity = readFileSync(new URL('src/main/java/com/melnebex/qriova/MainActivity.kt', root), 'utf8');
const bridge = activity.split('val script = """')[1].split('""".trimIndent()')[0];
const TEXT = 'https://example.org/qriova?name=Zoë';

test('the page makes, saves, shares, copies and reads QR codes', async () => {
    const browser = await chromium.launch({
        executablePath: '/usr/bin/chromium',
        args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
            '--disable-background-networking', '--disable-component-update', '--disable-sync'],
    });
    try {
        const page = await browser.newPage();
        await page.goto(new URL('target/assets/index.html', root).href);
        await page.evaluate(() => {
            window.calls = {};
            window.Android = new Proxy({}, { get: (_, name) => (...args) => { calls[name] = args; } });
        });
        await page.evaluate(bridge);
        const call = async name => (await page.waitForFunction(n => calls[n], name)).jsonValue();

        await page.click('#create');
        assert.equal(await page.textContent('#message'), 'Type some text first.');

        await page.fill('#text', TEXT);
        await page.click('#download');
        const [url, type, name] = await call('saveBlob');
        assert.match(url, /^data:image\/png;base64,/);
        assert.deepEqual([type, name], ['image/png', 'QR-Code.png']);
        await page.click('#share');
        assert.deepEqual(await call('shareBlob'), [url, type, name]);
        await page.click('#copy');
        assert.deepEqual(await call('copyText'), [TEXT]);

        await page.fill('#text', '');
        await page.setInputFiles('#pick',
            { name: 'qr.png', mimeType: type, buffer: Buffer.from(url.split(',')[1], 'base64') });
        await page.waitForFunction(() => document.getElementById('text').value);
        assert.equal(await page.inputValue('#text'), TEXT);

        await page.setInputFiles('#pick', new URL('src/main/res/drawable/icon.png', root).pathname);
        await page.waitForFunction(() => document.getElementById('message').textContent);
        assert.equal(await page.textContent('#message'), 'No QR code found in that picture.');
    } finally {
        await browser.close();
    }
});
