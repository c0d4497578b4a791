// Script shared by index.html (phone) and iPad.html (tablet). Main calls the functions below with
// javascript: URLs; the page calls Main back through its bridge, window.android.
var fields = [
    ['lat', 'Latitude'], ['lon', 'Longitude'], ['alt', 'Altitude (m)'], ['accuracy', 'Accuracy (m)'],
    ['speed', 'Speed (m/s)'], ['satellites', 'Satellites'], ['heading', 'Heading (\u00b0)'],
    ['accX', 'Acceleration x'], ['accY', 'Acceleration y'], ['accZ', 'Acceleration z'],
    ['pressure', 'Pressure (hPa)']
];
var position = null;
var paused = false;
var playing = false;
var pending = [];

function show(id, value) {
    document.getElementById(id).textContent = value;
}

function debug(text) {
    show('status', text);
}

function setLocation(lat, lon, alt, accuracy, speed, satellites) {
    if (lat === 'error') {
        debug(lon === 'denied' ? 'Location permission denied' : 'No location fix');
        return;
    }
    position = { lat: lat, lon: lon, alt: alt };
    show('lat', lat);
    show('lon', lon);
    show('alt', alt === null ? '-' : alt);
    show('accuracy', accuracy);
    show('speed', speed);
    show('satellites', satellites);
    debug('');
}

function setHeading(unused, degrees) {
    show('heading', degrees);
}

function setAcceleration(x, y, z, flag) {
    show('accX', x);
    show('accY', y);
    show('accZ', z);
}

function startBarometer() {
    show('pressure', 'waiting for a reading');
}

function noBarometer() {
    show('pressure', 'no barometer');
}

function setBarometerValue(hPa) {
    show('pressure', hPa);
}

function positionText() {
    if (position === null) {
        return 'No position yet';
    }
    return 'Latitude ' + position.lat + ', longitude ' + position.lon +
        (position.alt === null ? '' : ', altitude ' + position.alt + ' m');
}

// Called by Main once per stored pair, then with no arguments at the end of the list.
function onStored(key, value) {
    if (arguments.length > 0) {
        pending.push([key, value]);
        return;
    }
    var list = document.getElementById('stored');
    list.textContent = '';
    pending.forEach(function (pair) {
        var item = document.createElement('li');
        var remove = document.createElement('button');
        remove.textContent = 'Remove';
        remove.onclick = function () {
            android.removeValue(pair[0]);
            android.loadAll('onStored');
        };
        item.appendChild(document.createTextNode(pair[0] + ': ' + pair[1] + ' '));
        item.appendChild(remove);
        list.appendChild(item);
    });
    pending = [];
}

// The back key shows an interstitial once; the next press leaves the app.
function onBackKey() {
    android.interstitial();
    android.cancelBackKey(false);
    debug('Press back again to leave');
}

function togglePause(button) {
    paused = !paused;
    android.setPause(paused);
    button.textContent = paused ? 'Resume' : 'Pause';
}

function toggleSound(button) {
    playing = !playing;
    if (playing) {
        android.playSound('beep.wav', true);
    } else {
        android.stopSound();
    }
    button.textContent = playing ? 'Stop sound' : 'Sound';
}

function mail() {
    android.sendMail('My position', positionText(), null);
}

function save() {
    android.storeValue(new Date().toLocaleString(), positionText());
    android.loadAll('onStored');
}

window.onload = function () {
    var table = document.getElementById('values');
    fields.forEach(function (field) {
        var row = table.insertRow();
        row.insertCell().textContent = field[1];
        row.insertCell().id = field[0];
        show(field[0], '-');
    });
    android.cancelBackKey(true);
    android.getPressureSensor();
    android.updateLocationWithCheck();
    android.loadAll('onStored');
};
