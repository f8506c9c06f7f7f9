// The clock page in Debian's headless Chromium, with a recording `android` bridge in place of Main's
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const path = require('node:path');
const { chromium } = require('playwright-core');

const PAGE = 'file://' + path.resolve(__dirname, '../../main/assets/android.html');
let browser;

before(async () => {
	browser = await chromium.launch({ executablePath: '/usr/bin/chromium',
		args: ['--no-sandbox', '--disable-gpu', '--disable-background-networking', '--disable-component-update', '--no-first-run'] });
});
after(() => browser.close());

// Opens the page at the given local time with the given stored settings; Main hands loadAll's answers back later, as here
async function open(time, stored, version = 35) {
	const page = await browser.newPage();
	await page.clock.install({ time: time.getTime() - 1000 });
	await page.clock.pauseAt(time);
	await page.addInitScript(([stored, version]) => {
		window.calls = [];
		const record = (name) => (...args) => { window.calls.push([name, ...args].join(' ')); };
		window.android = { getVersion: () => version, loadAll: (callback) => setTimeout(() => {
			for (const key in stored) window[callback](key, stored[key]);
			window[callback]();
		}, 0) };
		for (const name of ['storeValue', 'removeValue', 'cancelBackKey', 'vibrate', 'lockPortrait', 'unlockPortrait', 'interstitial']) {
			window.android[name] = record(name);
		}
	}, [stored, version]);
	await page.goto(PAGE);
	await page.clock.runFor(100);
	return page;
}

const calls = (page) => page.evaluate(() => window.calls);
const turned = (page, id) => page.evaluate((id) => parseFloat(document.getElementById(id).style.transform.slice(7)), id);
const near = (actual, expected, within) => assert.ok(Math.abs(actual - expected) <= within, actual + ' is not ' + expected);

test('hands show the time, the second hand sweeping', async () => {
	const page = await open(new Date(2026, 0, 1, 10, 15, 30, 400), {});
	// Redrawn within the last frame (16 ms) before 10:15:30.5
	const second = await turned(page, 'second');
	near(second, 182.9, 0.1);
	near(await turned(page, 'minute'), 93.05, 0.01);
	near(await turned(page, 'hour'), 307.75, 0.01);
	await page.evaluate(() => stopClock());
	await page.clock.runFor(1000);
	assert.strictEqual(await turned(page, 'second'), second);
	await page.close();
});

test('before SDK 19 a timer redraws, and stopClock stops it', async () => {
	const page = await open(new Date(2026, 0, 1, 10, 0, 0), {}, 18);
	await page.clock.runFor(1000);
	const second = await turned(page, 'second');
	near(second, 6.6, 0.25);
	await page.evaluate(() => stopClock());
	await page.clock.runFor(1000);
	assert.strictEqual(await turned(page, 'second'), second);
	await page.close();
});

test('a stored setting is restored at load', async () => {
	const page = await open(new Date(2026, 0, 1, 10, 0, 0), { portrait: '1' });
	assert.deepStrictEqual(await calls(page), ['lockPortrait']);
	assert.ok(await page.isChecked('#portrait'));
	await page.close();
});

test('the panel opens on the clock; checkboxes store and remove; back closes it', async () => {
	const page = await open(new Date(2026, 0, 1, 10, 0, 0), {});
	await page.click('#face');
	await page.click('text=Lock portrait');
	await page.click('text=Lock portrait');
	await page.click('text=Vibrate every hour');
	assert.ok(await page.isVisible('#panel'));
	await page.evaluate(() => onBackKey());
	assert.ok(!await page.isVisible('#panel'));
	assert.deepStrictEqual(await calls(page), ['cancelBackKey true', 'lockPortrait', 'storeValue portrait 1',
		'unlockPortrait', 'removeValue portrait', 'storeValue hourly 1', 'cancelBackKey false', 'interstitial']);
	await page.close();
});

test('vibrates once as each new hour begins, only while on', async () => {
	const page = await open(new Date(2026, 0, 1, 10, 59, 59, 0), { hourly: '1' });
	await page.clock.runFor(2000);
	assert.deepStrictEqual(await calls(page), ['vibrate']);
	await page.evaluate(() => { document.getElementById('hourly').checked = false; });
	await page.clock.fastForward('01:00:00');
	await page.clock.runFor(100);
	assert.deepStrictEqual(await calls(page), ['vibrate']);
	await page.close();
});
