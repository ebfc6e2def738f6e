#!/usr/bin/env node
// fsx core: encodes the files of a shared folder into a plain reversible form (base64 behind a
// header line), decodes them back to their exact bytes, and reports their state.
//   node fsx-core.js status <folder>   prints STATUS {"clear":n,"encoded":n,"partial":n,"total":n}
//   node fsx-core.js encode <folder>   encodes each plain file, a line per file
//   node fsx-core.js decode <folder>   decodes each encoded file, a line per file
// Dot-named entries are left out, as the server's --no-dotfiles does. A file is written to a
// dot-named temporary file beside it, then renamed over it: one that an interrupted encode or
// decode left behind counts as partial, and the next encode or decode removes it.
'use strict';
const fs = require('fs');
const path = require('path');

const HEADER = Buffer.from('FSX1\n');
const TMP_PREFIX = '.fsx-tmp-';

function isEncoded(file) {
  const fd = fs.openSync(file, 'r');
  try {
    const head = Buffer.alloc(HEADER.length);
    const n = fs.readSync(fd, head, 0, HEADER.length, 0);
    return n === HEADER.length && head.equals(HEADER);
  } finally {
    fs.closeSync(fd);
  }
}

// Files of the folder and its sub-folders, dot-named entries left out; temps: left-over temporaries
function walk(dir, files, temps) {
  for (const entry of fs.readdirSync(dir, { withFileTypes: true })) {
    const p = path.join(dir, entry.name);
    if (entry.name.startsWith(TMP_PREFIX)) temps.push(p);
    else if (entry.name.startsWith('.')) continue;
    else if (entry.isDirectory()) walk(p, files, temps);
    else if (entry.isFile()) files.push(p);
  }
}

function replace(file, data) {
  const tmp = path.join(path.dirname(file), TMP_PREFIX + path.basename(file));
  fs.writeFileSync(tmp, data);
  fs.renameSync(tmp, file);
}

function main(argv) {
  const [cmd, folder] = argv;
  if (!['status', 'encode', 'decode'].includes(cmd) || !folder) {
    console.log('usage: fsx-core.js status|encode|decode <folder>');
    return 2;
  }
  if (!fs.existsSync(folder) || !fs.statSync(folder).isDirectory()) {
    console.log('ERROR folder not found: ' + folder);
    return 1;
  }
  const files = [];
  const temps = [];
  walk(folder, files, temps);
  if (cmd === 'status') {
    const encoded = files.filter(isEncoded).length;
    console.log('STATUS ' + JSON.stringify({
      clear: files.length - encoded, encoded, partial: temps.length, total: files.length,
    }));
    return 0;
  }
  temps.forEach((t) => fs.unlinkSync(t));
  let done = 0;
  for (const file of files) {
    const rel = path.relative(folder, file);
    const encoded = isEncoded(file);
    if (cmd === 'encode' && !encoded) {
      replace(file, Buffer.concat([HEADER, Buffer.from(fs.readFileSync(file).toString('base64'))]));
      console.log('encoded ' + rel);
      done++;
    } else if (cmd === 'decode' && encoded) {
      replace(file, Buffer.from(fs.readFileSync(file).subarray(HEADER.length).toString(), 'base64'));
      console.log('decoded ' + rel);
      done++;
    }
  }
  console.log('DONE ' + cmd + ' ' + done + ' files');
  return 0;
}

process.exitCode = main(process.argv.slice(2));
